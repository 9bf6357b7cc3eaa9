// Stand-in for Nexerelin's sector manager: whether the sector is the handmade one (Corvus mode) or a random one.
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
