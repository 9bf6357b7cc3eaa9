/*
 * Plays the mod's core campaign flow through the host. It covers a new game's characters, strange
 * planet, runner and bar event, and the generated star system when the mission is skipped. It then
 * follows the bar mission's stages, and Bella's and Alrina's rule-driven dialogs that lead to the
 * rebel system and bases, and Bella buying damaged data. A host campaign is built before each
 * test, and tests that need a later stage replace it with a sector set up at that stage. The
 * helpers wrap bar dialogs, option picks and the text panel, so each test reads as a sequence of
 * player actions and elapsed time.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.rulecmd.BarCMD;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarMissionEvent.OptionId;
import data.scripts.campaign.bar.events.CTBBarMissionEventCreator;
import data.scripts.campaign.bar.events.CTBBarMissionIntel;
import data.scripts.campaign.intel.bases.CTBRebelActiveIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's campaign core joined to the start: the loaders, the new game, the runner, the bar mission, Beta's rule command and the rebels. */
class CoreCampaignTest {
    SectorAPI sector;

    /**
     * Runs before every test, so each one begins with a fresh campaign even when it then replaces
     * it.
     */
    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
    }

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    void seconds(float n) {
        host.TestHost.seconds(sector, n);
    }

    InteractionDialogAPI bar() {
        // Opens a new bar dialog on the host market's primary entity on every call, so what it
        // shows reflects the mission state at that moment.
        return new InteractionDialogAPI(new BarCMD(), sector.getEconomy().getMarket("host_market").getPrimaryEntity());
    }

    void pick(InteractionDialogAPI dialog, Object data) {
        host.TestHost.pick(dialog, data);
    }

    List<String> lines(InteractionDialogAPI dialog) {
        // The host's text panel records string keys, not rendered text, so tests match dialog
        // output by key.
        return dialog.getTextPanel().getParagraphs();
    }

    @Test
    void newGameMakesTheCharactersAndTheStrangePlanetAndStartsTheRunnerAndTheBarMission() {
        assertEquals("Alrina_A-018", CjyToolClass.getCharaAlpha().getPerson().getId());
        assertEquals("Greda_C-031", CjyToolClass.getCharaGamma().getPerson().getId());
        PersonAPI beta = CjyToolClass.getCharaBeta().getPerson();
        assertEquals("Bella_B-092", beta.getId());
        assertEquals(10, beta.getStats().getLevel());
        // the only planet without a market in a system without markets
        PlanetAPI planet = CTBModPlugin.getStrangePlanet();
        assertEquals("host_planet2", planet.getId());
        assertTrue(planet.getMemoryWithoutUpdate().getBoolean("$CTB_Strange_Planet"));
        assertTrue(planet.getStarSystem().hasTag(CTBModPlugin.CTB_SYSTEM_USED));
        assertTrue(sector.getScripts().contains(CjyToolClass.getRunner()));
        assertTrue(BarEventManager.getInstance().hasEventCreator(CTBBarMissionEventCreator.class));
        InteractionDialogAPI dialog = bar();
        // A fresh new game already shows exactly one line in the host market's bar: the mission's
        // opening prompt.
        assertEquals(List.of("Mission_addPromptAndOption_02"), lines(dialog));
    }

    @Test
    void withGenSystemInsteadMissionTheNewGameBuildsTheModsSystemWithItsMarketsAndStations() throws Exception {
        // Loads the mod from the working directory and sets the static flag before newGame, so the
        // new game sees it.
        BaseModPlugin plugin = host.HostExample.loadMod(new File("."));
        CTBModPlugin.genSystemInsteadMission = true;
        sector = host.HostExample.newGame(plugin);
        StarSystemAPI system = sector.getStarSystem(CTBModPlugin.CTB_SYSTEM_NAME);
        List<String> markets = new ArrayList<>();
        // Each market is recorded as id, size and faction in getMarkets order, and the assertion
        // fixes that order.
        for (MarketAPI m : sector.getEconomy().getMarkets(system)) markets.add(m.getId() + " " + m.getSize() + " " + m.getFactionId());
        assertEquals(List.of("ctb_sys_planet2_Market 6 ctb_trader", "ctb_sys_planet4_Market 5 ctb_trader"), markets);
        days(1);
        // a day on, the three stations around the first planet, two of them run by the sisters
        assertEquals(5, sector.getEconomy().getMarkets(system).size());
        assertEquals(CjyToolClass.getCharaAlpha().getPerson(), sector.getEconomy().getMarket("ctb_ResearchStation_ctb_trader_market").getAdmin());
        assertEquals(CjyToolClass.getCharaBeta().getPerson(), sector.getEconomy().getMarket("ctb_FleetStation_ctb_trader_market").getAdmin());
        assertTrue(sector.getEconomy().getMarket("ctb_RefiningStation_ctb_trader_market").hasIndustry("ctb_bluehouse2"));
    }

    @Test
    void barMissionFirstMeetingGivesThePackageAndHidesTheEventUntilItsTimerRunsOut() {
        InteractionDialogAPI dialog = host.TestHost.play(sector, OptionId.CTB_Stage0_01);
        // The third paragraph is matched exactly as the host records it, with keys and inserted
        // values run together.
        assertEquals("Mission_optionSelected_02140000Mission_optionSelected_022140000Mission_optionSelected_023", lines(dialog).get(2));
        pick(dialog, OptionId.CTB_Stage0_02A);
        pick(dialog, OptionId.CTB_Stage0_03);
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        assertEquals(1f, cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)));
        pick(dialog, OptionId.CTB_Stage0_FINISH);
        assertEquals("CTB_Mission_Stage1", CTBBarMissionEvent.getEventData(CTBBarMissionEvent.EventStageKey));
        // Right after the first meeting the bar offers no event at all.
        assertTrue(((BarCMD) bar().getPlugin()).getOffered().isEmpty());
        // Twenty-one days later the hiding timer has run out and the next stage's prompt appears.
        days(21);
        assertEquals(List.of("Mission_addPromptAndOption_04"), lines(bar()));
    }

    @Test
    void barMissionScriptedSceneAddsItsLinesOverTheSecondsThePlayerWaitsThenEnablesTheChoice() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage1");
        // the host's independents are hostile to the Hegemony: the Tri-Tachyon contact
        InteractionDialogAPI dialog = host.TestHost.play(sector, OptionId.CTB_Stage1_01_Tri, OptionId.CTB_Stage1_02_Tri);
        int before = lines(dialog).size();
        // Waiting 16.5 seconds adds five paragraphs in order, the last of which holds two keys.
        seconds(16.5f);
        assertEquals(List.of("Mission_optionSelected_384", "Mission_optionSelected_385", "Mission_optionSelected_386",
                "Mission_optionSelected_387", "Mission_optionSelected_388MMission_optionSelected_389"), lines(dialog).subList(before, lines(dialog).size()));
        // with the package, its hand-over and the refusal, enabled at 17 seconds
        assertFalse(dialog.getOptionPanel().isEnabled(OptionId.CTB_Stage1_02B_Tri));
        // At 16.5 seconds the refusal is still disabled; one more second passes 17, and both
        // choices are enabled.
        seconds(1f);
        assertTrue(dialog.getOptionPanel().isEnabled(OptionId.CTB_Stage1_02A_Tri) && dialog.getOptionPanel().isEnabled(OptionId.CTB_Stage1_02B_Tri));
    }

    @Test
    void barMissionEndBuildsTheTradersThreeStationsAtTheStrangePlanetAYearLater() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage1");
        // Picks the Tri-Tachyon path through to its end, which sets the stage to 5.
        host.TestHost.play(sector, OptionId.CTB_Stage1_01_Tri, OptionId.CTB_Stage1_02_Tri, OptionId.CTB_Stage1_02B_Tri, OptionId.CTB_Stage1_02B_Tri_B, OptionId.CTB_Stage1_02A_TriEnd);
        assertEquals("CTB_Mission_Stage5", CTBBarMissionEvent.getEventData(CTBBarMissionEvent.EventStageKey));
        // After 360 days there are still no markets; three more days bring all three stations,
        // each orbiting the strange planet.
        days(360);
        PlanetAPI planet = CTBModPlugin.getStrangePlanet();
        assertTrue(sector.getEconomy().getMarkets(planet.getStarSystem()).isEmpty());
        days(3);
        List<String> stations = new ArrayList<>();
        for (MarketAPI m : sector.getEconomy().getMarkets(planet.getStarSystem())) {
            assertEquals(planet, m.getPrimaryEntity().getOrbitFocus());
            stations.add(m.getId() + " " + m.getSize());
        }
        // Sorting the ids makes the comparison independent of the order getMarkets returns.
        stations.sort(null);
        assertEquals(List.of("ctb_FleetStation_ctb_trader_market 4", "ctb_RefiningStation_ctb_trader_market 4",
                "ctb_ResearchStation_ctb_trader_market 4"), stations);
        assertEquals(sector.getEconomy().getMarket("ctb_ResearchStation_ctb_trader_market"), CjyToolClass.getCharaAlpha().getPerson().getMarket());
        assertEquals("ctb_trader", CjyToolClass.getCharaBeta().getPerson().getFaction().getId());
        // the research station's heavy industry works on while it upgrades, and after the orbital works' 30 build days it is them, with its beta core
        MarketAPI research = sector.getEconomy().getMarket("ctb_ResearchStation_ctb_trader_market");
        // Heavy industry stays functional while the upgrade is being built.
        assertTrue(research.getIndustry("heavyindustry").isFunctional());
        days(30);
        assertNull(research.getIndustry("heavyindustry"));
        assertEquals("beta_core", research.getIndustry("orbitalworks").getAICoreId());
    }

    @Test
    void barMissionTargetIntelPutsAGuardFleetOnTheDerelictInTheStrangePlanetsSystem() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2");
        // At Stage2, a bar visit creates exactly one target intel.
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        assertEquals(1, sector.getIntelManager().getIntel(CTBBarMissionIntel.class).size());
        StarSystemAPI system = CTBModPlugin.getStrangePlanet().getStarSystem();
        CampaignFleetAPI fleet = null;
        // Keeps the last fleet in the system that carries the target-fleet flag.
        for (SectorEntityToken e : system.getAllEntities())
            if (e instanceof CampaignFleetAPI && e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Fleet")) fleet = (CampaignFleetAPI) e;
        // The guard fleet orbits aggressively around the entity flagged as the derelict.
        assertEquals(FleetAssignment.ORBIT_AGGRESSIVE, fleet.getCurrentAssignment().getAssignment());
        assertTrue(fleet.getCurrentAssignment().getTarget().getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict"));
        // the pirates' fleet, with the mission's flagship added
        assertTrue(fleet.getFleetData().getMembersListCopy().stream().anyMatch(m -> m.getVariant().getHullVariantId().equals("ctb_nightsparrow_Standard")));
        // of the 41 to 50 points asked at level 1: nine or ten wolves of 5 points
        long wolves = fleet.getFleetData().getMembersListCopy().stream().filter(m -> m.getHullId().equals("wolf")).count();
        // 9 × 5 = 45 and 10 × 5 = 50 both fall in 41–50, while 8 would give 40 and 11 would give
        // 55.
        assertTrue(wolves == 9 || wolves == 10, wolves + " wolves");
    }

    @Test
    void bellasQueenBeeTalkCountsDownThenAlrinasNewsEnablesTheUpgradeWhichBuildsTheRebelSystemAndWakesTheRebelBases() throws Exception {
        sector = host.TestHost.modSystem();
        PersonAPI b = CjyToolClass.getCharaBeta().getPerson();
        InteractionDialogAPI dialog = host.TestHost.talkTo(b);
        pick(dialog, "ctb_beta_QBFirst");
        // The finish option stays disabled until the talk's scene time has passed; 11.1 seconds is
        // enough.
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_qbfirst_finish"));
        seconds(11.1f);
        pick(dialog, "ctb_qbfirst_finish");
        // her timer counts down a second at a time, then her menu comes back
        assertEquals(3f, b.getMemoryWithoutUpdate().getFloat("$CTBBetaTimer"));
        // The timer drops one whole step per second: 3 becomes 2 after 1.05 seconds, and three
        // more seconds take it past zero, when ctb_leave returns and the first-talk option is
        // gone.
        seconds(1.05f);
        assertEquals(2f, b.getMemoryWithoutUpdate().getFloat("$CTBBetaTimer"));
        assertFalse(dialog.getOptionPanel().getOptions().containsKey("ctb_leave"));
        seconds(3f);
        assertTrue(dialog.getOptionPanel().getOptions().containsKey("ctb_leave"));
        assertFalse(dialog.getOptionPanel().getOptions().containsKey("ctb_beta_QBFirst"));
        // 60 days on, Alrina has the Queen Bee's news, which opens Bella's upgrade
        days(61);
        pick(host.TestHost.talkTo(CjyToolClass.getCharaAlpha().getPerson()), "ctb_alpha_BetaEnableQBUpdate");
        dialog = host.TestHost.talkTo(b);
        pick(dialog, "ctb_beta_EnableQBUpgrade");
        // no damaged Queen Bee in her storage: she offers a new one
        pick(dialog, "ctb_beta_checkQB");
        // Only two options, in this order: a new Queen Bee, then back to the menu.
        assertEquals(List.of("ctb_beta_newQB", "ctb_beta_menu"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
        // The upgrade has already built the rebel system and stored it in sector memory.
        StarSystemAPI rebels = (StarSystemAPI) sector.getMemoryWithoutUpdate().get("$CTB_Rebel_Sys");
        assertEquals(CTBModPlugin.REBEL_SYSTEM_NAME, rebels.getBaseName());
        assertTrue(rebels.hasTag(CTBModPlugin.CTB_SYSTEM_USED));
        int stations = 0;
        // Stations are told apart from other fleets by the neutrino_high tag.
        for (SectorEntityToken e : rebels.getAllEntities()) if (e instanceof CampaignFleetAPI && e.hasTag("neutrino_high")) stations++;
        assertEquals(2, stations);
        // the manager, awake, puts a base in the only fitting system, the host's ruins, 60 days on
        days(59);
        assertTrue(sector.getIntelManager().getIntel(CTBRebelBaseIntel.class).isEmpty());
        days(2);
        CTBRebelBaseIntel base = (CTBRebelBaseIntel) sector.getIntelManager().getIntel(CTBRebelBaseIntel.class).get(0);
        assertEquals("host_system2", base.getSystem().getBaseName());
        assertEquals(1, sector.getIntelManager().getIntel(CTBRebelActiveIntel.class).size());
        // the rebels' activity in the system they target, named and described through the text tables
        CTBRebelActiveIntel active = (CTBRebelActiveIntel) sector.getIntelManager().getIntel(CTBRebelActiveIntel.class).get(0);
        TooltipMakerAPI info = new TooltipMakerAPI();
        active.createIntelInfo(info, null);
        active.createSmallDescription(info, 300f, 0f);
        // The info and the description go into one tooltip; the description's key carries the
        // target system's name as its argument.
        assertEquals(List.of("CTBRebelActiveIntel_01", "CTBRebelActiveIntel_02 " + base.getTarget().getNameWithLowercaseType()), info.getParagraphs());
    }

    @Test
    void bellaPaysThePlayerAHundredCreditsForEachDamagedDataItemSold() throws Exception {
        sector = host.TestHost.modSystem();
        // Takes the first rebel-faction fleet in the base's system that is not a station.
        CampaignFleetAPI rebels = host.TestHost.rebelBase(sector).getSystem().getEntities(CampaignFleetAPI.class)
                .stream().filter(f -> f.getFaction().getId().equals("ctb_rebel") && !f.hasTag("neutrino_high")).findFirst().orElseThrow();
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(rebels)).finish(sector.getPlayerFleet(), rebels.getFleetData().getMembersListCopy());
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        cargo.addSpecial(new SpecialItemData("ctb_damaged_rebel_data", null), 5f);
        float credits = cargo.getCredits().get();
        InteractionDialogAPI dialog = host.TestHost.talkTo(CjyToolClass.getCharaBeta().getPerson());
        host.TestHost.pick(dialog, "ctb_beta_firstContactBuyData", "ctb_beta_sellData");
        // Confirms the picker with the cargo it offers, as if the player sold all of it.
        dialog.getCargoPickerListener().pickedCargo(dialog.getCargoPickerCargo());
        assertEquals(0f, cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_damaged_rebel_data", null)));
        // Five items at 100 credits each is 500.
        assertEquals(credits + 500f, cargo.getCredits().get());
    }
}
