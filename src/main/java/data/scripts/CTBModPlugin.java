package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModManagerAPI;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The mod's plugin, the class the game loads first (mod_info.json "modPlugin"). It detects the
 * optional mods, reads the settings from data/config/settings.json ("ctb_settings",
 * "ctb_ref_station_num") into the static fields the rest of the mod reads, and runs the loaders.
 */
public class CTBModPlugin extends BaseModPlugin {
    private static final Logger log = Global.getLogger(CTBModPlugin.class);

    /** Tag of the star systems the mod already uses; the custom start's system picker skips them. */
    public static final String CTB_SYSTEM_USED = "CTB_SYSTEM_USED";

    // Optional mods, detected in onApplicationLoad.
    public static boolean hasMagicLib = false;
    public static boolean hasShaderLib = false;
    public static boolean hasTemplars = false;
    public static boolean hasAoTD = false;

    // Settings (ctb_settings in data/config/settings.json).
    public static boolean useOldEnergyCoreShip = false;
    public static boolean ignoreModDefence = false;
    public static boolean playMissileLockSound = true;
    public static boolean showIRMslFOVLine = false;
    public static boolean resetAmmoSelectWhenAutoPilot = true;
    public static boolean doNotUpdateLunaSettingsOnNewGame = false;
    public static boolean genSystemInsteadMission = false;
    public static float WeaponExplodeChance = 0.1f;
    public static float NPCRelUpBaseTradeCredits = 100000f;
    public static float motherFindMult = 1f;
    public static float rebelAttackDelay = 60f;
    public static int MotherStationFind = 5;
    public static int cannonAmmoSelectKey = 0;
    public static int stationBuildPaymentLateMonth = 3;
    public static int stationBuildPaymentMin = 0;
    public static String officerHireMode = "mode1";
    /** Faction id to the number of NPC refinery stations spawned for it. */
    public static Map<String, Integer> ctb_ref_station_num = new HashMap<>();

    /** Set by skipMissionIfNeeded: the bar mission storyline is skipped. */
    public static boolean skipBarMission = false;
    /** GL program of the shield shader; 0 when there is none. */
    public static int shaderId = 0;

    /** This mod's id: the dev build's when that one is enabled. */
    public static String getModId() {
        return Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlusDev") ? "CjyToyBoxPlusDev" : "CjyToyBoxPlus";
    }

    @Override
    public void onApplicationLoad() throws Exception {
        ModManagerAPI mods = Global.getSettings().getModManager();
        hasMagicLib = mods.isModEnabled("MagicLib");
        hasShaderLib = mods.isModEnabled("shaderLib");
        hasTemplars = mods.isModEnabled("Templars");
        hasAoTD = mods.isModEnabled("aod_core");
        readSettings();
        if (mods.isModEnabled("BoxUtil")) shaderId = CTBModPluginBoxUtil.initShader();
        log.info("onApplicationLoad: " + getModId() + " settings read; MagicLib " + hasMagicLib + ", GraphicsLib "
                + hasShaderLib + ", Templars " + hasTemplars + ", AoTD " + hasAoTD + ", shader " + shaderId);
    }

    private static void readSettings() throws Exception {
        JSONObject s = Global.getSettings().getJSONObject("ctb_settings");
        useOldEnergyCoreShip = s.optBoolean("useOldEnergyCoreShip", useOldEnergyCoreShip);
        ignoreModDefence = s.optBoolean("ignoreModDefence", ignoreModDefence);
        playMissileLockSound = s.optBoolean("playMissileLockSound", playMissileLockSound);
        showIRMslFOVLine = s.optBoolean("showIRMslFOVLine", showIRMslFOVLine);
        resetAmmoSelectWhenAutoPilot = s.optBoolean("resetAmmoSelectWhenAutoPilot", resetAmmoSelectWhenAutoPilot);
        doNotUpdateLunaSettingsOnNewGame = s.optBoolean("doNotUpdateLunaSettingsOnNewGame", doNotUpdateLunaSettingsOnNewGame);
        genSystemInsteadMission = s.optBoolean("genSystemInsteadMission", genSystemInsteadMission);
        WeaponExplodeChance = (float) s.optDouble("WeaponExplodeChance", WeaponExplodeChance);
        NPCRelUpBaseTradeCredits = (float) s.optDouble("NPCRelUpBaseTradeCredits", NPCRelUpBaseTradeCredits);
        motherFindMult = (float) s.optDouble("motherFindMult", motherFindMult);
        rebelAttackDelay = (float) s.optDouble("rebelAttackDelay", rebelAttackDelay);
        MotherStationFind = s.optInt("MotherStationFind", MotherStationFind);
        cannonAmmoSelectKey = s.optInt("cannonAmmoSelectKey", cannonAmmoSelectKey);
        stationBuildPaymentLateMonth = s.optInt("stationBuildPaymentLateMonth", stationBuildPaymentLateMonth);
        stationBuildPaymentMin = s.optInt("stationBuildPaymentMin", stationBuildPaymentMin);
        officerHireMode = s.optString("officerHireMode", officerHireMode);
        JSONObject ref = Global.getSettings().getJSONObject("ctb_ref_station_num");
        ctb_ref_station_num.clear();
        for (String faction : ref.keySet()) ctb_ref_station_num.put(faction, ref.getInt(faction));
    }

    @Override
    public void onNewGame() {
        log.info("onNewGame");
    }

    @Override
    public void onNewGameAfterEconomyLoad() {
        log.info("onNewGameAfterEconomyLoad");
    }

    @Override
    public void onGameLoad(boolean newGame) {
        log.info("onGameLoad: newGame " + newGame);
    }
}
