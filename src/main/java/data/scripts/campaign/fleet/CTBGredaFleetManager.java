package data.scripts.campaign.fleet;

import com.fs.starfarer.api.Global;

import java.util.Map;

/**
 * Manager of Greda's trade fleet, one per sector, kept in the sector's persistent data. For now it
 * counts the player's hostile points toward the shop: the characters' greetings take a tenth of
 * them off the player's standing.
 */
public class CTBGredaFleetManager {
    private static final String KEY = "CTBGredaFleetManager";

    private int hostilePoint = 0;

    public static CTBGredaFleetManager getInstance() {
        Map<String, Object> data = Global.getSector().getPersistentData();
        CTBGredaFleetManager manager = (CTBGredaFleetManager) data.get(KEY);
        if (manager == null) {
            manager = new CTBGredaFleetManager();
            data.put(KEY, manager);
        }
        return manager;
    }

    public static int getHostilePoint() {
        return getInstance().hostilePoint;
    }

    /** Adds delta (which may be negative); with floorAtZero the points do not go below zero. */
    public static void addHostilePoint(int delta, boolean floorAtZero) {
        CTBGredaFleetManager manager = getInstance();
        manager.hostilePoint += delta;
        if (floorAtZero && manager.hostilePoint < 0) {
            manager.hostilePoint = 0;
        }
    }
}
