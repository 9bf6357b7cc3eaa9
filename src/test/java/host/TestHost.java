package host;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;
import data.scripts.campaign.fleet.CTBGredaFleetManager;

import org.lwjgl.util.vector.Vector2f;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static data.scripts.campaign.bar.events.CTBBarMissionEvent.OptionId.*;

/** Starts the mod the way HostExample does, for the tests. */
public class TestHost {
    public static CombatEngineAPI combat(String... otherMods) throws Exception {
        var plugin = HostExample.loadMod(new File("."), otherMods);
        // the game always has a sector behind a combat: a new game when no test made one
        if (Global.getSector() == null) HostExample.newGame(plugin);
        return HostExample.startCombat();
    }

    /** The mod loaded and a new game started, as HostExample does. */
    public static SectorAPI campaign(String... otherMods) throws Exception {
        return HostExample.newGame(HostExample.loadMod(new File("."), otherMods));
    }

    /**
     * A new game from the mod's custom start (Nexerelin on), with the player's picks in its dialog: a second in, its script has
     * stocked the mother and opened her production dialog.
     */
    public static SectorAPI motherStart(String... picks) throws Exception {
        SectorAPI sector = HostExample.newGame(HostExample.loadMod(new File("."), "nexerelin"), "ctb_mother_start", picks);
        sector.advance(1f);
        return sector;
    }

    /**
     * A new game whose bar mission ends the short way (the Tri-Tachyon contact refused): a year
     * on, the traders' three stations stand at the strange planet, and the sisters run two of them.
     */
    public static SectorAPI pastTheBarMission() throws Exception {
        SectorAPI sector = missionAt("CTB_Mission_Stage1");
        play(sector, CTB_Stage1_01_Tri, CTB_Stage1_02_Tri, CTB_Stage1_02B_Tri, CTB_Stage1_02B_Tri_B, CTB_Stage1_02A_TriEnd);
        days(sector, 363);
        return sector;
    }

    /** A new game whose bar mission the player has played to the stage, as below. */
    public static SectorAPI missionAt(String stage) throws Exception {
        return missionAt(campaign(), stage);
    }

    /**
     * The player plays the bar mission, waiting out each stage's days: takes the package (Stage1), hands it to the Tri-Tachyon
     * contact and refuses the deal (Stage2) or sells it to the Hegemony's (Stage2_Heg), brings Alrina the derelict's ship (Stage4).
     */
    public static SectorAPI missionAt(SectorAPI sector, String stage) {
        play(sector, CTB_Stage0_01, CTB_Stage0_02A, CTB_Stage0_03, CTB_Stage0_FINISH);
        days(sector, 21);
        if (stage.endsWith("1")) return sector;
        // the Hegemony's contact sits at its own market's bar
        var market = sector.getEconomy().getMarket(stage.endsWith("Heg") ? "host_hegemony_market" : "host_market");
        market.getStarSystem().spawnFleet(market.getPrimaryEntity(), 0f, 0f, sector.getPlayerFleet());
        play(market, stage.endsWith("Heg") ? new Object[]{CTB_Stage1_01_Heg, CTB_Stage1_02_Heg, CTB_Stage1_03_Heg, CTB_Stage1_END} : new Object[]{CTB_Stage1_01_Tri,
                CTB_Stage1_02_Tri, CTB_Stage1_02A_Tri, CTB_Stage1_02A_Tri_01, CTB_Stage1_02A_Tri_02, CTB_Stage1_02A_Tri_03, CTB_Stage1_02A_Tri_Refuse,
                CTB_Stage1_02A_Tri_Refuse_01, CTB_Stage1_02A_Tri_Refuse_02, CTB_Stage1_END});
        days(sector, 21);
        if (!stage.endsWith("4")) return sector;
        HostExample.visitBar(sector, market, 60);
        var derelict = CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities().stream()
                .filter(e -> e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict")).findFirst().orElseThrow();
        for (Object o : new Object[]{"ctb_mission_salvageShip", "host_recoverDerelictShip"})
            pick(new InteractionDialogAPI(new RuleBasedInteractionDialogPluginImpl(), derelict), o);
        new InteractionDialogAPI(new RuleBasedInteractionDialogPluginImpl(), (SectorEntityToken) CTBBarMissionEvent.getEventData("CTB_Mission_Data_planet"));
        days(sector, 21);
        play(sector, CTB_Stage3_01, CTB_Stage3_02, CTB_Stage3_03, CTB_Stage3_END);
        days(sector, 40);
        return sector;
    }

    public static InteractionDialogAPI play(SectorAPI sector, Object... options) {
        return play(sector.getEconomy().getMarket("host_market"), options);
    }

    /** At the market's bar the player picks the mission, then each option in turn, waiting up to 20 seconds for it. */
    public static InteractionDialogAPI play(MarketAPI market, Object... options) {
        var dialog = new InteractionDialogAPI(new BarCMD(), market.getPrimaryEntity());
        pick(dialog, ((BarCMD) dialog.getPlugin()).getOffered().stream().filter(e -> e instanceof CTBBarMissionEvent).findFirst().orElseThrow());
        for (Object o : options) {
            for (int i = 0; i < 200 && !dialog.getOptionPanel().isEnabled(o); i++) seconds(Global.getSector(), 0.1f);
            pick(dialog, o);
        }
        return dialog;
    }

    /** Greda's fleet, wherever it is; null when she has none. */
    public static CampaignFleetAPI gredaFleet(SectorAPI sector) {
        List<LocationAPI> places = new ArrayList<>(sector.getStarSystems());
        places.add(sector.getHyperspace());
        for (LocationAPI place : places)
            for (CampaignFleetAPI f : place.getEntities(CampaignFleetAPI.class)) if (f.getCommander() == CjyToolClass.getCharaGamma().getPerson()) return f;
        return null;
    }

    /** The market where Greda's fleet stays (or the host's): its entity. */
    public static SectorEntityToken gredaAt(SectorAPI sector) {
        for (MarketAPI m : sector.getEconomy().getMarketsCopy()) if (CTBGredaFleetManager.getInstance().isInMarket(m)) return m.getPrimaryEntity();
        return sector.getEconomy().getMarket("host_market").getPrimaryEntity();
    }

    public static void days(SectorAPI sector, float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    /** Seconds in a dialog: the campaign is paused, only what runs while paused goes on. */
    public static void seconds(SectorAPI sector, float n) {
        sector.setPaused(true);
        for (int i = 0; i < n * 10; i++) sector.advance(0.1f);
        sector.setPaused(false);
    }

    /** The player picks each option in turn; each must be offered. */
    public static void pick(InteractionDialogAPI dialog, Object... options) {
        for (Object o : options) {
            if (!dialog.getOptionPanel().isEnabled(o)) throw new AssertionError(o + " not offered: " + dialog.getOptionPanel().getOptions().keySet());
            dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(o), o);
        }
    }

    /** A new game that builds the mod's system instead of the bar mission: a day on, the sisters run two of its stations' markets. */
    public static SectorAPI modSystem(String... otherMods) throws Exception {
        var plugin = HostExample.loadMod(new File("."), otherMods);
        CTBModPlugin.genSystemInsteadMission = true;
        SectorAPI sector = HostExample.newGame(plugin);
        days(sector, 1);
        return sector;
    }

    /** The player docks at the person's market and opens a comm link with her. */
    public static InteractionDialogAPI talkTo(PersonAPI person) {
        var plugin = new RuleBasedInteractionDialogPluginImpl();
        var dialog = new InteractionDialogAPI(plugin, person.getMarket().getPrimaryEntity());
        plugin.openCommLink(person);
        return dialog;
    }

    /**
     * The player hears Bella's Queen Bee story, 60 days on takes Alrina's news of it to Bella, whose upgrade builds the rebels'
     * system and wakes their manager: the base the rebels put up some 60 days later.
     */
    public static CTBRebelBaseIntel rebelBase(SectorAPI sector) {
        PersonAPI bella = CjyToolClass.getCharaBeta().getPerson();
        pick(talkTo(bella), "ctb_beta_QBFirst", "ctb_beta_qbfirst_skip", "ctb_qbfirst_finish");
        days(sector, 61);
        pick(talkTo(CjyToolClass.getCharaAlpha().getPerson()), "ctb_alpha_BetaEnableQBUpdate");
        pick(talkTo(bella), "ctb_beta_EnableQBUpgrade");
        var intel = sector.getIntelManager();
        for (int d = 0; d < 70 && intel.getIntel(CTBRebelBaseIntel.class).isEmpty(); d++) days(sector, 1);
        return (CTBRebelBaseIntel) intel.getIntel(CTBRebelBaseIntel.class).get(0);
    }

    /** The ship names the faction's file lists. */
    public static List<Object> shipNames(String factionId) throws Exception {
        return Global.getSettings().getMergedJSON("data/world/factions/" + factionId + ".faction").getJSONArray("shipNames").toList();
    }

    public static ShipAPI ship(CombatEngineAPI engine, String variantId) {
        return HostExample.spawn(engine, variantId, 0, new Vector2f());
    }

    /** A ship of the variant after the change to its fleet member's variant, from the player's fleet as HostExample.spawn does. */
    public static ShipAPI ship(CombatEngineAPI engine, String variantId, Consumer<ShipVariantAPI> change) {
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        change.accept(member.getVariant());
        Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
        return engine.getFleetManager(0).spawnFleetMember(member, new Vector2f(), 0f, 0f);
    }

    public static ShipAPI module(ShipAPI parent, String hullId) {
        for (ShipAPI m : parent.getChildModulesCopy()) if (m.getHullSpec().getHullId().equals(hullId)) return m;
        throw new AssertionError("no module " + hullId);
    }
}
