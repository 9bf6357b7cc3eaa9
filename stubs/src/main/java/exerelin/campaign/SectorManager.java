// Stand-in for Nexerelin's sector manager: the sector is the handmade one (Corvus mode).
package exerelin.campaign;

public class SectorManager {
    private static final SectorManager manager = new SectorManager();
    private boolean corvusMode = true;

    public static SectorManager getManager() {
        return manager;
    }

    public boolean isCorvusMode() {
        return corvusMode;
    }
}
