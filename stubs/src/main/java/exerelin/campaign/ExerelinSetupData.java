// Stand-in for Nexerelin's new game setup data: the options of the game being set up.
package exerelin.campaign;

public class ExerelinSetupData {
    private static final ExerelinSetupData instance = new ExerelinSetupData();
    public boolean easyMode = false;
    public boolean freeStart = false;

    public static ExerelinSetupData getInstance() {
        return instance;
    }
}
