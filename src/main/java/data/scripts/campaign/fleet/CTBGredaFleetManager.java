package data.scripts.campaign.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manager of Greda's trade fleet, one per sector, kept in the sector's persistent data. It counts
 * the player's hostile points toward the shop (the characters' greetings take a tenth of them off
 * the player's standing), keeps the goods her fleet carries and the record of its members, and
 * takes the fleet out of the sector when the shop closes.
 */
public class CTBGredaFleetManager {
    private static final String KEY = "CTBGredaFleetManager";

    private int hostilePoint = 0;
    /** The goods Greda's fleet carries. */
    private final CargoAPI cargo = Global.getFactory().createCargo(true);
    /** Variant ids of the members her fleet had, to rebuild it from. */
    private final List<String> memberRecorder = new ArrayList<>();
    /** Her fleet in the sector, or null while none is out. */
    private CampaignFleetAPI fleet;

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

    public static List<String> getMemberRecorder() {
        return getInstance().memberRecorder;
    }

    public CargoAPI getGredaFleetCargo() {
        return cargo;
    }

    /** The shop closed: her fleet, if out, leaves the sector. */
    public void despawnFleetForCloseShop() {
        if (fleet != null) {
            fleet.despawn();
            fleet = null;
        }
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
