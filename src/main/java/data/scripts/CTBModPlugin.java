package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.impl.CTBIds;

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

    /**
     * Weapon id to its ammo entry: the ammo box pools the ammo of weapons that share the entry's
     * name, and the Icewalker reload shows the entry's missile sprite. Read from "AmmoKey" in
     * ctb_settings: weapon id to {"name": ..., "sprite": ...}.
     */
    public static final Map<String, AmmoKeyData> AmmoKey = new HashMap<>();

    /** Set by skipMissionIfNeeded: the bar mission storyline is skipped. */
    public static boolean skipBarMission = false;
    /** GL program of the shield shader; 0 when there is none. */
    public static int shaderId = 0;

    /** This mod's id: the dev build's when that one is enabled. */
    public static String getModId() {
        return Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlusDev") ? "CjyToyBoxPlusDev" : "CjyToyBoxPlus";
    }

    /** Sector memory key of the storyline's strange planet, a PlanetAPI chosen at new game. */
    public static final String STRANGE_PLANET_KEY = "$CTB_Strange_Planet";
    /** Sector memory key of the Ember mother station's intel. */
    public static final String MOTHER_INTEL_KEY = "$CTBMotherIntel";
    /** Display name of the Ember faction while the rebels are unknown. */
    public static final String EMBER_UNKNOWN_NAME = "?";

    private static CTBWeaponDataPlugin weaponDataPlugin = null;

    /** The one weapon data plugin, created on first use. */
    public static CTBWeaponDataPlugin getWeaponDataPlugin() {
        if (weaponDataPlugin == null) weaponDataPlugin = new CTBWeaponDataPlugin();
        return weaponDataPlugin;
    }

    /** The storyline's strange planet; null until one is chosen. */
    public static PlanetAPI getStrangePlanet() {
        return (PlanetAPI) Global.getSector().getMemoryWithoutUpdate().get(STRANGE_PLANET_KEY);
    }

    /** True when the ship is a CTB shield module: a module carrying CTBShieldModuleMod. */
    public static boolean isCTBModuleShield(ShipAPI ship) {
        return ship != null && CjyToolClass.isModuleShield(ship);
    }

    /** The Ember faction goes by EMBER_UNKNOWN_NAME while the rebels are unknown, and by its own name after. */
    public static void checkEmberName() {
        FactionAPI ember = Global.getSector().getFaction(CTBIds.CTB_REBEL_FACTION_ID);
        if (ember == null) return;
        ember.setDisplayNameOverride(CTBRebelBaseManager.getInstance().rebelUnknow ? EMBER_UNKNOWN_NAME : null);
    }

    /**
     * Builds the Ember mother station once: in the system generated for the rebels ($CTB_Rebel_Sys)
     * when there is one, otherwise in a random system with no market that neither the mod
     * nor a base uses yet. Its intel runs as a sector script and is kept as MOTHER_INTEL_KEY; the
     * system gets CTB_SYSTEM_USED. When no system fits, or the station finds no place in it, Beta's
     * memory gets CTBMotherStationIntel.DestroyedBug.
     */
    public static void genCTBRebelBase() {
        MemoryAPI memory = Global.getSector().getMemoryWithoutUpdate();
        if (memory.contains(MOTHER_INTEL_KEY)) return;
        StarSystemAPI system = (StarSystemAPI) memory.get("$CTB_Rebel_Sys");
        if (system == null) {
            WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<>();
            for (StarSystemAPI candidate : Global.getSector().getStarSystems()) {
                if (candidate.hasTag(CTB_SYSTEM_USED)) continue;
                if (!Misc.getMarketsInLocation(candidate).isEmpty()) continue;
                if (candidate.getCenter().getMemoryWithoutUpdate().contains(PirateBaseManager.RECENTLY_USED_FOR_BASE)) continue;
                picker.add(candidate, 1f);
            }
            system = picker.pick();
        }
        CTBMotherStationIntel intel = system == null ? null : new CTBMotherStationIntel(system);
        if (intel == null || intel.isEnded()) {
            CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(CTBMotherStationIntel.DestroyedBug, true);
            log.info("genCTBRebelBase: no system for the Ember mother station");
            return;
        }
        system.addTag(CTB_SYSTEM_USED);
        memory.set(MOTHER_INTEL_KEY, intel);
        Global.getSector().addScript(intel);
    }

    /** An AmmoKey entry: the shared ammo name and the missile sprite. */
    public static class AmmoKeyData {
        private final String name;
        private final String sprite;

        public AmmoKeyData(String name, String sprite) {
            this.name = name;
            this.sprite = sprite;
        }

        public String getName() {
            return name;
        }

        /** Null when the entry names no sprite. */
        public String getSprite() {
            return sprite;
        }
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
        AmmoKey.clear();
        JSONObject ammo = s.optJSONObject("AmmoKey");
        if (ammo != null) {
            for (String weapon : ammo.keySet()) {
                JSONObject entry = ammo.getJSONObject(weapon);
                AmmoKey.put(weapon, new AmmoKeyData(entry.getString("name"), entry.optString("sprite", null)));
            }
        }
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
