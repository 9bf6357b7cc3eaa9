package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarMissionEventCreator;
import data.scripts.campaign.bar.events.CTBBarShopEventCreator;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBScholarBarEventCreator;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.impl.CTBIds;
import data.scripts.world.systems.CTBSystemGenerator;
import data.scripts.weapons.ai.CTBGuideLaserWeaponAI;
import data.scripts.weapons.ai.CTBGuideRocAI;
import data.scripts.weapons.ai.CTBHydraMissileAI;
import data.scripts.weapons.ai.CTBIRGuideMissileAI;
import data.scripts.weapons.ai.CTBIRGuideMissileAIV2;
import data.scripts.weapons.ai.CTBIRMissileWeaponAI;
import data.scripts.weapons.ai.CTBIRMissileWeaponAIV2;
import data.scripts.weapons.ai.CTBLaserGuideMissileAI;
import data.scripts.weapons.ai.CTBRadarGuideMissileAI;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;
import data.scripts.weapons.ai.CTBTeslaCoilProjAI;

import org.lazywizard.lazylib.MathUtils;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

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

    /** Set by skipMissionIfNeeded: the bar mission storyline is skipped in this game. */
    public static boolean skipBarMission = false;

    /**
     * Skips the bar mission storyline when asked to (the Nexerelin start does when ctb_trader already
     * has markets, the new game when it builds the mod's system instead): the mission stands at its
     * last stage with no infiltration running and the three sisters with the traders, as at its end, so no bar
     * offers it.
     */
    public static void skipMissionIfNeeded(boolean skip) {
        if (!skip) return;
        skipBarMission = true;
        CTBBarMissionEvent.setEventStage("CTB_Mission_Stage5");
        CTBBarMissionEvent.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false);
        for (CTBEventPersonData chara : new CTBEventPersonData[]{CjyToolClass.getCharaAlpha(), CjyToolClass.getCharaBeta(), CjyToolClass.getCharaGamma()})
            chara.getPerson().setFaction(CTBIds.CTB_FACTION_ID);
    }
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

    /** True when the ship has its CTB module shield raised: its energy core's shield, or else the one its shield system keeps. */
    public static boolean isUsingCTBModuleShield(ShipAPI ship) {
        data.scripts.everyframe.CTBCombatDataPlugin combat = CjyToolClass.getCombatDataPlugin();
        if (ship == null || combat == null) return false;
        data.hullmods.energycore.CTBEnergyCoreScript core = combat.getEnergyCoreScript(ship, false);
        Object shield = core != null && core.getShield(false) != null ? core.getShield(false) : combat.getCTBCombatData().get(ship.getId() + "CTBShieldManager");
        return shield instanceof data.hullmods.energycore.CTBShieldManager && ((data.hullmods.energycore.CTBShieldManager) shield).isActive();
    }

    /**
     * The Ember faction goes by EMBER_UNKNOWN_NAME while the rebels are unknown, and by its own name
     * after. Called on game load and when a battle is reported.
     */
    public static void checkEmberName() {
        FactionAPI ember = Global.getSector().getFaction(CTBIds.CTB_REBEL_FACTION_ID);
        if (ember == null) return;
        ember.setDisplayNameOverride(CTBRebelBaseManager.getInstance().rebelUnknow ? EMBER_UNKNOWN_NAME : null);
    }

    /**
     * Builds the Ember mother station once, in the rebels' own star system (genCTBSystem(false),
     * kept as $CTB_Rebel_Sys), built first when there is none. Its intel runs as a sector script
     * and is kept as MOTHER_INTEL_KEY; the system gets CTB_SYSTEM_USED. When the station finds no
     * place in it, Beta's memory gets CTBMotherStationIntel.DestroyedBug.
     */
    public static void genCTBRebelBase() {
        MemoryAPI memory = Global.getSector().getMemoryWithoutUpdate();
        if (memory.contains(MOTHER_INTEL_KEY)) return;
        if (!memory.contains("$CTB_Rebel_Sys")) genCTBSystem(REBEL_SYSTEM_NAME, false);
        StarSystemAPI system = (StarSystemAPI) memory.get("$CTB_Rebel_Sys");
        CTBMotherStationIntel intel = system == null ? null : new CTBMotherStationIntel(system);
        if (intel == null || intel.isEnded()) {
            CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(CTBMotherStationIntel.DestroyedBug, true);
            log.info("genCTBRebelBase: no place for the Ember mother station");
            return;
        }
        system.addTag(CTB_SYSTEM_USED);
        memory.set(MOTHER_INTEL_KEY, intel);
        Global.getSector().addScript(intel);
        log.info("genCTBRebelBase: Ember mother station intel in " + system.getBaseName());
    }

    /** Names of the mod's star system (with its faction) and of the rebels' one. */
    public static final String CTB_SYSTEM_NAME = "ctb_system";
    public static final String REBEL_SYSTEM_NAME = "ctb_rebel_system";

    /** A CTBSystemGenerator system at a random place in hyperspace; see genCTBSystem(boolean). */
    private static void genCTBSystem(String name, boolean withFaction) {
        new CTBSystemGenerator(MathUtils.getRandomPointInCircle(new Vector2f(), 20000f), name).genCTBSystem(withFaction);
        log.info("genCTBSystem: " + name + (withFaction ? " with its faction" : " for the rebels"));
    }

    /**
     * Chooses the storyline's strange planet once: a planet, not a star, without a market, in a
     * star system without markets that the mod doesn't use yet. Its own memory gets
     * STRANGE_PLANET_KEY true (not explored yet), its market the ore growth condition (a planet
     * without one gets the condition-only market of a planet nobody lives on), and its system
     * CTB_SYSTEM_USED.
     */
    private static void pickStrangePlanet() {
        MemoryAPI memory = Global.getSector().getMemoryWithoutUpdate();
        if (memory.contains(STRANGE_PLANET_KEY)) return;
        WeightedRandomPicker<PlanetAPI> picker = new WeightedRandomPicker<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system.hasTag(CTB_SYSTEM_USED) || !Misc.getMarketsInLocation(system).isEmpty()) continue;
            for (PlanetAPI planet : system.getPlanets()) {
                if (planet.isStar() || planet.getMarket() != null && !planet.getMarket().isPlanetConditionMarketOnly()) continue;
                picker.add(planet, 1f);
            }
        }
        PlanetAPI planet = picker.pick();
        if (planet == null) {
            log.info("pickStrangePlanet: no planet fits");
            return;
        }
        planet.getMemoryWithoutUpdate().set(STRANGE_PLANET_KEY, true);
        if (planet.getMarket() == null) {
            MarketAPI market = Global.getFactory().createMarket("market_" + planet.getId(), planet.getName(), 0);
            market.setPlanetConditionMarketOnly(true);
            market.setPrimaryEntity(planet);
            planet.setMarket(market);
        }
        planet.getMarket().addCondition(CTBIds.ORE_GROWTH_CONDITION);
        planet.getStarSystem().addTag(CTB_SYSTEM_USED);
        memory.set(STRANGE_PLANET_KEY, planet);
        log.info("pickStrangePlanet: " + planet.getId() + " in " + planet.getStarSystem().getBaseName() + ", with " + CTBIds.ORE_GROWTH_CONDITION);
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
        getWeaponDataPlugin().init();
        CTBEventTextManager.ReadTextFromCSV();
        CTB_BetaSpecialAction.LoadOfficerData();
        data.hullmods.CTBMotherProductCenter.loadJSON();
        data.scripts.weapons.CTBMotherRemnantSummoner.init();
        if (mods.isModEnabled("BoxUtil")) shaderId = CTBModPluginBoxUtil.initShader();
        if (mods.isModEnabled("nexerelin")) CTBModPluginNex.onApplicationLoad();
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
        CjyToolClass.creatCharasPicker();
        log.info("onNewGame: characters " + CjyToolClass.getCharaAlpha().getPerson().getId() + ", "
                + CjyToolClass.getCharaBeta().getPerson().getId() + ", " + CjyToolClass.getCharaGamma().getPerson().getId());
        skipBarMission = false;
        // the rebels raid the traders' markets, and Beta's task force goes after their base
        Global.getSector().getFaction("ctb_rebel").setRelationship("ctb_trader", RepLevel.HOSTILE);
        if (genSystemInsteadMission) genCTBSystem(CTB_SYSTEM_NAME, true);
        skipMissionIfNeeded(genSystemInsteadMission);
    }

    @Override
    public void onNewGameAfterEconomyLoad() {
        pickStrangePlanet();
        if (Global.getSettings().getModManager().isModEnabled("nexerelin")) CTBModPluginNex.exStart();
    }

    @Override
    public void onGameLoad(boolean newGame) {
        CTBObjRunner runner = CjyToolClass.getRunner();
        if (!Global.getSector().getScripts().contains(runner)) Global.getSector().addScript(runner);
        BarEventManager bar = BarEventManager.getInstance();
        if (!bar.hasEventCreator(CTBBarMissionEventCreator.class)) bar.addEventCreator(new CTBBarMissionEventCreator());
        if (!bar.hasEventCreator(CTBScholarBarEventCreator.class)) bar.addEventCreator(new CTBScholarBarEventCreator());
        if (!bar.hasEventCreator(CTBBarShopEventCreator.class)) bar.addEventCreator(new CTBBarShopEventCreator());
        checkEmberName();
        log.info("onGameLoad: newGame " + newGame + ", CTBObjRunner and the bar events' creators added");
    }

    /** The mod's guided missiles by projectile id; nothing else creates these AIs. */
    @Override
    public PluginPick<MissileAIPlugin> pickMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        MissileAIPlugin ai;
        switch (missile.getProjectileSpecId()) {
            case "ctb_guideroc_proj": ai = new CTBGuideRocAI(missile, launchingShip); break;
            case "ctb_hydra_proj": ai = new CTBHydraMissileAI(missile, launchingShip); break;
            case "ctb_irgm_proj": ai = new CTBIRGuideMissileAI(missile, launchingShip); break;
            case "ctb_irgm2_proj": ai = new CTBIRGuideMissileAIV2(missile, launchingShip); break;
            case "ctb_lgm_proj": case "ctb_lgm_erosion_proj": ai = new CTBLaserGuideMissileAI(missile, launchingShip); break;
            case "ctb_rgm_proj": case "ctb_rgm_erosion_proj": ai = new CTBRadarGuideMissileAI(missile, launchingShip); break;
            case "ctb_teslacoil_proj": ai = new CTBTeslaCoilProjAI(missile, launchingShip); break;
            default: return null;
        }
        return new PluginPick<>(ai, CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }

    /** The repair drone (hull ctb_r_drone) launched by a drone system repairs its mothership; the default drone AI flies it under recall. */
    @Override
    public PluginPick<com.fs.starfarer.api.combat.ShipAIPlugin> pickDroneAI(ShipAPI drone, ShipAPI mothership,
                                                                            com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI system) {
        if (!"ctb_r_drone".equals(drone.getHullSpec().getBaseHullId())) return null;
        return new PluginPick<>(new data.scripts.ships.ai.CTBRepairSysDroneAI(drone, mothership, system,
                new com.fs.starfarer.combat.ai.system.drones.DroneAI(drone, mothership, system)), CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }

    /** The autofire AIs of the mod's guided launchers and guide laser, by weapon id. */
    @Override
    public PluginPick<AutofireAIPlugin> pickWeaponAutofireAI(WeaponAPI weapon) {
        AutofireAIPlugin ai;
        switch (weapon.getId()) {
            case "ctb_guidelaser": ai = new CTBGuideLaserWeaponAI(weapon); break;
            case "ctb_irmissile": case "ctb_irgm": case "ctb_irgm_pod": ai = new CTBIRMissileWeaponAI(weapon); break;
            case "ctb_irmissile2": ai = new CTBIRMissileWeaponAIV2(weapon); break;
            case "ctb_rgmissile": case "ctb_rgm_pod": ai = new CTBRadarMissileWeaponAI(weapon); break;
            default: return null;
        }
        return new PluginPick<>(ai, CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }
}
