// Stand-in for the game's start-up: loads the mod from mod_info.json as the game would, starts a new game, advances the campaign some days, then runs a short battle of the campaign.
package host;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

import org.apache.log4j.BasicConfigurator;
import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.WaveDistortion;
import org.dark.shaders.light.LightShader;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicUI;

import exerelin.campaign.customstart.CustomStart;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Usage: HostExample [variantId ...]. The first variant fights for side 0 from the player's fleet,
 * the player flying it with its shield raised, the others for side 1; the sides deploy facing each
 * other. The log shows what the player would see: each ship's state, the player's status lines and
 * the HUD bars handed to MagicUI.
 * System properties: mod.dir (the mod's folder, default "."), mods (other mods to turn on, comma
 * separated), start (with Nexerelin on, the id of the custom start the player picks in its new game
 * dialog, from data/config/exerelin/customStarts.json; none by default), days (campaign days,
 * default 30), seconds (combat seconds, default 10), retreat (the second at which the player orders
 * the ship they fly to retreat; none by default).
 */
public class HostExample {
    private static final Logger log = Logger.getLogger(HostExample.class);
    /** The campaign fleet that side 1 of the current battle fights from. */
    private static CampaignFleetAPI enemyFleet;

    /** Reads mod_info.json, turns the mod (and the named other mods) on, creates its plugin and runs onApplicationLoad. */
    public static BaseModPlugin loadMod(File modDir, String... otherMods) throws Exception {
        SettingsAPI settings = new SettingsAPI(modDir);
        Global.setSettings(settings);
        JSONObject info = new JSONObject(Files.readString(new File(modDir, "mod_info.json").toPath()));
        settings.getModManager().setModEnabled(info.getString("id"), true);
        for (String m : otherMods) if (!m.isEmpty()) settings.getModManager().setModEnabled(m, true);
        BaseModPlugin plugin = (BaseModPlugin) settings.newInstance(info.getString("modPlugin"));
        settings.getModManager().addModPlugin(plugin);
        plugin.onApplicationLoad();
        return plugin;
    }

    /**
     * A new sector and the new-game hooks, then the game load. The host's own sector: the star
     * system host_system with its star, the planet host_planet, whose market host_market (size 5,
     * independent) is in the economy, and across the star the planet host_hegemony_planet with the
     * market host_hegemony_market (size 5, Hegemony); the player's fleet is at host_planet. The star system host_system2,
     * 4 light years out, has a star and the planet host_planet2, with no market, a ruins theme, a stable location and a jump point. The independents are hostile to the
     * Hegemony. Hyperspace is all nebula, 40000 wide. The star system host_system3, 32 light years
     * out, holds three stars and nothing else.
     */
    public static SectorAPI newGame(BaseModPlugin plugin) throws Exception {
        return newGame(plugin, null);
    }

    /**
     * The same; with Nexerelin on and a custom start's id, the player first picks that start in
     * Nexerelin's new game dialog, and the new game applies it: the player's fleet starts with its
     * ships and cargo, its scripts run before and after the time pass, and after the time pass
     * Nexerelin puts the player's fleet at the entity that $nex_startLocation names. In the start's
     * dialog the player first makes the picks given: SELECTOR=VALUE sets a selector, an option id picks it.
     */
    public static SectorAPI newGame(BaseModPlugin plugin, String startId, String... picks) throws Exception {
        SectorAPI sector = new SectorAPI();
        Global.setSector(sector);
        CharacterCreationData data = startId != null && Global.getSettings().getModManager().isModEnabled("nexerelin") ? customStart(startId, picks) : null;
        StarSystemAPI system = sector.createStarSystem("host_system");
        PlanetAPI star = system.initStar("host_star", "star_yellow", 500f, 0f);
        PlanetAPI planet = system.addPlanet("host_planet", star, "host_planet", "desert", 0f, 150f, 3000f, 100f);
        PlanetAPI hegPlanet = system.addPlanet("host_hegemony_planet", star, "host_hegemony_planet", "desert", 180f, 150f, 3000f, 100f);
        for (PlanetAPI p : List.of(planet, hegPlanet)) {
            MarketAPI market = Global.getFactory().createMarket(p == planet ? "host_market" : "host_hegemony_market", p.getName(), 5);
            market.setFactionId(p == planet ? "independent" : "hegemony");
            market.setPrimaryEntity(p);
            p.setMarket(market);
            sector.getEconomy().addMarket(market, false);
        }
        system.spawnFleet(planet, 0f, 0f, sector.getPlayerFleet());
        sector.getFaction("independent").setRelationship("hegemony", -1f);
        sector.getHyperspace().addEntity(new CampaignTerrainAPI("hyperspace", "hyperspace", new HyperspaceTerrainPlugin(100, 100, 400f)));
        StarSystemAPI empty = sector.createStarSystem("host_system2");
        empty.getLocation().set(8000f, 0f);
        empty.addPlanet("host_planet2", empty.initStar("host_star2", "star_red", 400f, 0f), "host_planet2", "barren", 0f, 100f, 2000f, 80f);
        empty.addTag("theme_ruins");
        empty.autogenerateHyperspaceJumpPoints(false, true, false);
        empty.addCustomEntity("host_stable_location", null, "stable_location", "neutral").setCircularOrbit(empty.getCenter(), 90f, 3000f, 100f);
        StarSystemAPI far = sector.createStarSystem("host_system3");
        far.getLocation().set(64000f, 0f);
        PlanetAPI farStar = far.initStar("host_star3", "star_yellow", 600f, 0f);
        far.setSecondary(far.addPlanet("host_star3b", farStar, "host_star3b", "star_orange", 0f, 300f, 4000f, 200f));
        far.setTertiary(far.addPlanet("host_star3c", farStar, "host_star3c", "star_red", 180f, 200f, 6000f, 300f));
        if (data != null) {
            for (String variantId : data.getStartingFleetMembers()) sector.getPlayerFleet().getFleetData().addFleetMember(variantId);
            for (CargoStackAPI s : data.getStartingCargo().getStacksCopy()) sector.getPlayerFleet().getCargo().addItems(s.getType(), s.getData(), s.getSize());
            sector.getPlayerFleet().getCargo().getCredits().add(data.getStartingCargo().getCredits().get());
        }
        plugin.onNewGame();
        plugin.onNewGameAfterEconomyLoad();
        if (data != null) for (Script s : data.getScriptsBeforeTimePass()) s.run();
        plugin.onNewGameAfterTimePass();
        if (data != null) {
            Object at = sector.getMemoryWithoutUpdate().get("$nex_startLocation");
            for (StarSystemAPI s : sector.getStarSystems()) {
                for (SectorEntityToken e : s.getAllEntities()) if (e.getId().equals(at)) s.spawnFleet(e, 0f, 0f, sector.getPlayerFleet());
            }
            log.info("new game: the player starts at " + at + " in " + sector.getPlayerFleet().getStarSystem().getBaseName() + " with "
                    + sector.getPlayerFleet().getFleetData().getMembersListCopy().size() + " ships and " + sector.getPlayerFleet().getCargo().getCrew() + " crew");
            for (Script s : data.getScripts()) s.run();
        }
        plugin.onGameLoad(true);
        return sector;
    }

    /** Nexerelin's new game dialog: the player picks the custom start of that id, makes the picks in its dialog and takes its done option. */
    static CharacterCreationData customStart(String startId, String... picks) throws Exception {
        JSONArray starts = Global.getSettings().getMergedJSON("data/config/exerelin/customStarts.json").getJSONArray("customStarts");
        String className = null;
        for (int i = 0; i < starts.length(); i++) if (starts.getJSONObject(i).getString("id").equals(startId)) className = starts.getJSONObject(i).getString("className");
        if (className == null) throw new IllegalArgumentException("no custom start " + startId);
        RuleBasedInteractionDialogPluginImpl rules = new RuleBasedInteractionDialogPluginImpl();
        InteractionDialogAPI dialog = new InteractionDialogAPI(rules, null);
        CharacterCreationData data = new CharacterCreationData();
        rules.getMemoryMap().get("local").set("$characterData", data);
        ((CustomStart) Global.getSettings().newInstance(className)).execute(dialog, rules.getMemoryMap());
        for (String p : picks) {
            String[] selector = p.split("=");
            if (selector.length == 2) dialog.getOptionPanel().setSelectorValue(selector[0], Float.parseFloat(selector[1]));
            else if (dialog.getOptionPanel().isEnabled(p)) dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(p), p);
            else if (!p.isEmpty()) throw new IllegalStateException(startId + " offers no option " + p);
        }
        for (String line : dialog.getTextPanel().getParagraphs()) log.info("new game: " + line);
        if (!dialog.getOptionPanel().isEnabled("nex_NGCDone")) throw new IllegalStateException(startId + " offers no done option");
        log.info("new game: > " + dialog.getOptionPanel().getOptions().get("nex_NGCDone"));
        return data;
    }

    /**
     * The player walks into the market's bar: the campaign pauses, and for the given number of
     * steps the player takes the first enabled option, or waits a second when none is enabled, and
     * leaves when the bar has nothing more. The events offered and each new line of the dialog go to the log.
     */
    public static void visitBar(SectorAPI sector, MarketAPI market, int steps) {
        InteractionDialogAPI dialog = new InteractionDialogAPI(new BarCMD(), market.getPrimaryEntity());
        log.info("bar at " + market.getId() + " offers " + ((BarCMD) dialog.getPlugin()).getOffered());
        sector.setPaused(true);
        int shown = 0;
        for (int i = 0; i < steps; i++) {
            List<String> lines = dialog.getTextPanel().getParagraphs();
            for (; shown < lines.size(); shown++) log.info("bar: " + lines.get(shown));
            Object pick = null;
            for (Object o : dialog.getOptionPanel().getOptions().keySet()) if (pick == null && dialog.getOptionPanel().isEnabled(o)) pick = o;
            if (pick == null && ((BarCMD) dialog.getPlugin()).getActive() == null) break;
            if (pick == null) {
                log.info("bar: (a second passes)");
                sector.advance(1f);
                continue;
            }
            log.info("bar: > " + dialog.getOptionPanel().getOptions().get(pick));
            dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(pick), pick);
        }
        sector.setPaused(false);
    }

    /**
     * A combat engine with every combat plugin that settings.json names: a battle of the campaign,
     * which always stands behind it, against a pirate fleet with its commander met where the
     * player's fleet is.
     */
    public static CombatEngineAPI startCombat() throws Exception {
        enemyFleet = FleetFactoryV3.createEmptyFleet("pirates", "host_enemy", null);
        enemyFleet.setCommander(Global.getSector().getFaction("pirates").createRandomPerson());
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        player.getContainingLocation().spawnFleet(player, 0f, 0f, enemyFleet);
        CombatEngineAPI engine = new CombatEngineAPI();
        engine.setBattleKind(true, false, false, false);
        Global.setCombatEngine(engine);
        JSONObject plugins = Global.getSettings().getJSONObject("plugins");
        for (String key : plugins.keySet()) {
            Object p = Global.getSettings().getPlugin(key);
            if (p instanceof EveryFrameCombatPlugin) engine.addPlugin((EveryFrameCombatPlugin) p);
        }
        return engine;
    }

    /** Deploys a ship of the variant for the side, the way the game deploys a fleet member; its member joins the side's fleet first (side 0's: the player's). */
    public static ShipAPI spawn(CombatEngineAPI engine, String variantId, int owner, Vector2f location) {
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        (owner == 0 ? Global.getSector().getPlayerFleet() : enemyFleet).getFleetData().addFleetMember(member);
        return engine.getFleetManager(owner).spawnFleetMember(member, location, owner == 0 ? 90f : 270f, 0f);
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        BaseModPlugin plugin = loadMod(new File(System.getProperty("mod.dir", ".")), System.getProperty("mods", "").split(","));
        SectorAPI sector = newGame(plugin, System.getProperty("start"), System.getProperty("picks", "").split(","));
        int days = Integer.getInteger("days", 30);
        for (int i = 0; i < days * 100; i++) sector.advance(0.1f);
        log.info("campaign advanced " + days + " days, " + sector.getScripts().size() + " sector scripts");
        for (MarketAPI m : sector.getEconomy().getMarketsCopy())
            log.info("market " + m.getId() + " (" + m.getFactionId() + ", size " + m.getSize() + ") in " + m.getStarSystem().getBaseName());
        visitBar(sector, sector.getEconomy().getMarket("host_market"), 40);
        for (int i = 0; i < 2100; i++) sector.advance(0.1f);
        visitBar(sector, sector.getEconomy().getMarket("host_market"), 40);

        String[] variants = args.length > 0 ? args : new String[]{"ctb_mother_standard", "ctb_tundrawalker_standard", "ctb_station2_standard"};
        CombatEngineAPI engine = startCombat();
        for (int i = 0; i < variants.length; i++) {
            ShipAPI s = spawn(engine, variants[i], i == 0 ? 0 : 1, new Vector2f(i == 0 ? 0f : (1 - i) * 800f, i == 0 ? -700f : 700f));
            log.info("deployed " + variants[i] + " for side " + s.getOwner() + " (" + s.getFleetMember().getFleetCommander().getFaction().getId() + " fleet) with " + s.getVariant().getHullMods());
        }
        // the player raises the shield of the ship they fly
        if (engine.getPlayerShip().getShield() != null) engine.getPlayerShip().getShield().toggleOn();
        int seconds = Integer.getInteger("seconds", 10), retreat = Integer.getInteger("retreat", -1);
        for (int frame = 1; frame <= seconds * 60; frame++) {
            if (frame == retreat * 60) {
                log.info("the player orders " + engine.getPlayerShip().getHullSpec().getHullId() + " to retreat");
                engine.getFleetManager(0).getTaskManager(false).orderRetreat(engine.getFleetManager(0).getDeployedFleetMember(engine.getPlayerShip()), false, false);
            }
            engine.advance(1f / 60f);
            if (frame % 120 == 0) {
                log.info(String.format("t=%.0fs, %d projectiles in flight", engine.getTotalElapsedTime(false), engine.getProjectiles().size()));
                for (ShipAPI s : engine.getShips()) {
                    StringBuilder weapons = new StringBuilder();
                    for (WeaponAPI w : s.getAllWeapons())
                        weapons.append(String.format(" %s[ammo %d cd %.1f%s]", w.getId(), w.getAmmo(), w.getCooldownRemaining(),
                                w.getAnimation() == null ? "" : String.format(" frame %d alpha %.2f", w.getAnimation().getFrame(), w.getAnimation().getAlphaMult())));
                    log.info(String.format("  %s (%s) hull %.0f/%.0f armor %.0f flux %.0f/%.0f%s%s%s%s%s", s.getHullSpec().getHullId(), s.getSpriteAPI().getFileName(), s.getHitpoints(),
                            s.getMaxHitpoints(), s.getArmor(), s.getFluxTracker().getCurrFlux(), s.getMaxFlux(),
                            s.getSystem() == null ? "" : " system " + s.getSystem().getId() + (s.getSystem().isActive() ? " on" : " off"),
                            s.getPhaseCloak() == null ? "" : " " + s.getPhaseCloak().getId() + (s.getPhaseCloak().isActive() ? " on" : " off"),
                            s.getShield() == null ? "" : String.format(" shield %.0f deg", s.getShield().getActiveArc()),
                            s.getStationSlot() == null ? "" : String.format(" slot %s at %.1f deg", s.getStationSlot().getId(), s.getStationSlot().getAngle()),
                            weapons));
                    MagicUI.HudBar bar = MagicUI.getHudBar(s);
                    if (bar != null) log.info(String.format("    HUD bar %.0f%% %s %s", bar.fill() * 100f, bar.topText(), bar.bottomText()));
                    if (s.isRetreating() || (s.getStationSlot() != null && s.getParentStation() == null))
                        log.info(String.format("    %s at (%.0f, %.0f)", s.isRetreating() ? "retreating" : "off its slot", s.getLocation().x, s.getLocation().y));
                }
                for (String status : engine.getPlayerStatus().values()) log.info("  player's status: " + status);
                long waves = DistortionShader.getDistortions().stream().filter(d -> d instanceof WaveDistortion && ((WaveDistortion) d).getLifetime() != 0f).count();
                log.info(String.format("  renderer: %d lights, %d distortions (%d waves alive), %d layered plugins, %d quads drawn",
                        LightShader.getLights().size(), DistortionShader.getDistortions().size(), waves, engine.getLayeredRenderingPlugins().size(), GL11.getQuadTextures().size()));
            }
        }
        log.info("combat ended after " + seconds + " seconds");
    }
}
