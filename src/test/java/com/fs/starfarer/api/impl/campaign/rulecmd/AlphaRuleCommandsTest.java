/*
 * JUnit tests that drive the mod's rule-command dialogs the way a player would, with assertions on
 * exact game state. Each test first builds a game state through the host.TestHost helpers, either
 * the mod's system or a mission at a named stage. It then opens a dialog with talkTo or open and
 * steps through it with pick. The text panel is read through lines and last, and the option panel
 * through offered and isEnabled. The days and seconds helpers let time pass between picks, so
 * timed scenes and delayed rewards can run. Assertions compare credits, cargo, memory keys,
 * relations and fleet contents against exact values.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MonthlyReport;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;

import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;
import data.scripts.campaign.bar.events.CTBStage3ReturnIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rule commands reached as a player reaches them: a comm link with Alrina at her station's
 * market, or the dialog of a mission fleet, derelict or planet, picking only offered options.
 */
class AlphaRuleCommandsTest {
    /**
     * State shared by the helper methods. JUnit Jupiter makes a new instance for each test method
     * by default, so every test starts with these fields null. A test that skips modSystem sets
     * the fields it needs itself.
     */
    SectorAPI sector;
    InteractionDialogAPI dialog;
    /**
     * Set by modSystem. The two mission tests that leave it unset either never use it or assign it
     * later from CjyToolClass.getCharaAlpha().
     */
    CTBEventPersonData alpha;
    /**
     * Only modSystem and the mission-stage tests assign this. The tests that use neither leave it
     * null, so the cargo helpers such as special() must not be called there.
     */
    CargoAPI cargo;

    /** A new game with the mod's system: a day on, the sisters run their stations' markets. */
    void modSystem() throws Exception {
        sector = host.TestHost.modSystem();
        alpha = CjyToolClass.getCharaAlpha();
        cargo = sector.getPlayerFleet().getCargo();
    }

    /**
     * Replaces the current dialog. Every later pick, offered, lines and last call reads the new
     * one, so an older dialog can no longer be stepped through these helpers.
     */
    void open(SectorEntityToken entity, com.fs.starfarer.api.campaign.InteractionDialogPlugin plugin) {
        dialog = new InteractionDialogAPI(plugin, entity);
    }

    /** The player's fleet interacts with the entity. */
    void open(SectorEntityToken entity) {
        open(entity, new RuleBasedInteractionDialogPluginImpl());
    }

    /** The player docks at the person's market and opens a comm link with her. */
    void talkTo(CTBEventPersonData who) {
        // Replaces the field with the dialog the host returns. An earlier dialog, such as one from
        // open(), is dropped.
        dialog = host.TestHost.talkTo(who.getPerson());
    }

    void pick(Object option) {
        // Checks isEnabled rather than presence in the map, so a shown but disabled option fails
        // the test. The failure message lists every offered key to show what was available.
        assertTrue(dialog.getOptionPanel().isEnabled(option), option + " not offered: " + dialog.getOptionPanel().getOptions().keySet());
        dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get(option), option);
    }

    boolean offered(String option) {
        // True for any shown option, even a disabled one. Tests that wait for a timed scene check
        // isEnabled instead.
        return dialog.getOptionPanel().getOptions().containsKey(option);
    }

    List<String> lines() {
        return dialog.getTextPanel().getParagraphs();
    }

    String last() {
        // Calling this with no paragraphs asks for index -1, which makes the list throw
        // IndexOutOfBoundsException.
        return lines().get(lines().size() - 1);
    }

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    void seconds(float n) {
        host.TestHost.seconds(sector, n);
    }

    float special(String id) {
        return cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData(id, null));
    }

    @Test
    void alrinaWantsAForgeForHerMarketThenRepairsForgesFirstFreeThenForCredits() throws Exception {
        // her station's market, built with heavy industry, wants a forge
        modSystem();
        talkTo(alpha);
        // Plain greeting keys, such as this one, are compared bare. Spoken lines are compared with
        // their surrounding quote characters.
        assertEquals("ctbNoFixRelAlpha", last());
        assertFalse(offered("ctb_alpha_FixNano"));
        pick("ctb_alpha_NanoEvent");
        // Checks all paragraphs, not just the last one, because further text may follow the line.
        assertTrue(lines().contains("\"Alrina_SA_03\""), lines().toString());
        // back with a corrupted forge: it goes to her market for 80000
        cargo.addSpecial(new SpecialItemData("corrupted_nanoforge", null), 1f);
        talkTo(alpha);
        pick("ctb_alpha_NanoEvent");
        assertEquals(0f, special("corrupted_nanoforge"));
        // The whole balance must equal the sale price exactly, so the player's starting credits
        // are taken as zero.
        assertEquals(80000f, cargo.getCredits().get());
        assertFalse(offered("ctb_alpha_NanoEvent"));
        // 120 days on she can repair one: a forge and an alpha core, given back after 120 days
        days(121);
        talkTo(alpha);
        pick("ctb_alpha_setCanUpgrade");
        cargo.addSpecial(new SpecialItemData("corrupted_nanoforge", null), 1f);
        cargo.addCommodity("alpha_core", 1f);
        pick("ctb_alpha_FixNano");
        // Only the core is checked here. The forge's removal shows up later as a pristine forge
        // coming back with the core.
        assertEquals(0f, cargo.getCommodityQuantity("alpha_core"));
        days(121);
        talkTo(alpha);
        pick("ctb_alpha_FixedNano");
        assertEquals(1f, special("pristine_nanoforge"));
        assertEquals(1f, cargo.getCommodityQuantity("alpha_core"));
        // the next repair costs the price she names, which the player lacks
        cargo.addSpecial(new SpecialItemData("corrupted_nanoforge", null), 1f);
        pick("ctb_alpha_FixNano2Price");
        // The price is read back from the person's memory and not hard-coded, so the expected line
        // at 341 follows whatever price the dialog chose.
        int price = alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTBAlphaFixNanoPrice");
        assertEquals("Alrina_SA_06A" + price + "Alrina_SA_06B", last());
        pick("ctb_alpha_FixNano2");
        assertTrue(lines().contains("\"Alrina_SA_07\""), lines().toString());
        // The corrupted forge is still there, which shows the unpaid repair took nothing.
        assertEquals(1f, special("corrupted_nanoforge"));
    }

    @Test
    void greetingMendsTheFactionOnceWhileAlrinaLikesThePlayerAndTurnsColdElsewhere() throws Exception {
        sector = host.TestHost.pastTheBarMission();
        alpha = CjyToolClass.getCharaAlpha();
        PersonAPI a = alpha.getPerson();
        // Start values: the personal relation is 0.5 and the faction relation is -0.5.
        a.getRelToPlayer().setRel(0.5f);
        a.getFaction().getRelToPlayer().setRel(-0.5f);
        talkTo(alpha);
        assertEquals("ctbFixRelAlpha", last());
        // The faction relation moves from -0.5 to -0.1, a gain of 0.4. The personal relation drops
        // from 0.5 to 0.3, a cost of 0.2.
        assertEquals(-0.1f, a.getFaction().getRelToPlayer().getRel(), 0.001f);
        assertEquals(0.3f, a.getRelToPlayer().getRel(), 0.001f);
        pick("ctb_alpha_menu");
        assertEquals("ctbGoodRelAlpha", last());
        // ten battles with the fleet that the mission's end sends Greda out in: a tenth of the hostile points counts against the player, a tired sigh
        for (int i = 0; i < 10; i++) new BattleAPI(List.of(sector.getPlayerFleet()), List.of(host.TestHost.gredaFleet(sector))).finish(sector.getPlayerFleet(), List.of());
        pick("ctb_alpha_menu");
        assertEquals("ctbNoFixRelAlpha2", last());
        // The portrait swap is checked only after a tenth of a second has passed, so the new
        // sprite is not there at once.
        seconds(0.1f);
        assertTrue(a.getPortraitSprite().contains("ctb_chara02_tired_sigh"), a.getPortraitSprite());
        // her market taken by another faction: the coldest reply, and only leaving
        a.getMarket().setFactionId("hegemony");
        talkTo(alpha);
        assertEquals("ctbNoFixRelAlpha4", last());
        // Copying the key set into a list compares both the option keys and their order.
        assertEquals(List.of("ctb_leave"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
        pick("ctb_leave");
        assertTrue(dialog.isDismissed());
    }

    @Test
    void scholarScenesPlayOverSecondsThenTheShipIsResearchedAndTenshiMeetsAlrina() throws Exception {
        modSystem();
        MarketAPI market = alpha.getPerson().getMarket();
        // Tenshi waits at the bar of Alrina's market and joins the player's fleet
        InteractionDialogAPI bar = new InteractionDialogAPI(new BarCMD(), market.getPrimaryEntity());
        PortsideBarEvent event = null;
        // Keeps the last offered scholar event. If none is offered, event stays null and the
        // selection below passes null.
        for (PortsideBarEvent e : ((BarCMD) bar.getPlugin()).getOffered()) if (e instanceof CTBScholarBarEvent) event = e;
        // Passes null as the option text and the event object itself as the option.
        bar.getPlugin().optionSelected(null, event);
        talkTo(alpha);
        pick("ctb_alpha_ALScholar");
        // This option stays disabled while the scene's lines are still to come. It opens once 2.6
        // seconds have run in total (1.1 plus 1.5).
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_alpha_scholar_ops1"));
        seconds(1.1f);
        assertEquals("\"Alrina_SA_20\"", last());
        seconds(1.5f);
        assertEquals("\"Alrina_SA_21\"", last());
        pick("ctb_alpha_scholar_ops1");
        // skipped: the scene's line at once
        pick("ctb_alpha_scholar_skip1");
        seconds(0.1f);
        assertEquals("\"Alrina_SA_23\"", last());
        pick("ctb_alpha_scholar_ops3");
        pick("ctb_alpha_scholar_skip2");
        pick("ctb_alpha_scholar_ops4");
        pick("ctb_alpha_scholar_skip3");
        pick("ctb_alpha_scholar_ops5");
        assertFalse(offered("ctb_alpha_ALScholar"));
        // a damaged scholar ship in the fleet is repaired and handed over; the research starts
        FleetMemberAPI scholar = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
        // Half hull, so the check must repair the ship before it is handed over.
        scholar.getStatus().setHullFraction(0.5f);
        sector.getPlayerFleet().getFleetData().addFleetMember(scholar);
        pick("ctb_alpha_ALScholarCheck");
        assertFalse(scholar.needsRepairs());
        // The scholar ship was the fleet's only member, so an empty fleet shows it was handed
        // over.
        assertTrue(sector.getPlayerFleet().getFleetData().getMembersListCopy().isEmpty());
        assertFalse(offered("ctb_alpha_ALScholarCheck"));
        days(240);
        talkTo(alpha);
        pick("ctb_alpha_ALSCheckTenshi");
        // Nine picks in a row, from conversation option 2 through 10, each of which must be
        // enabled when it is reached.
        for (int n = 2; n <= 10; n++) pick("ctb_alpha_ALSTenshiConversation" + n);
        // Two mothballed ships end up in her market's storage.
        assertEquals(2, market.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy().size());
        assertFalse(offered("ctb_alpha_ALSCheckTenshi"));
        // 241 more days, taking the total past the 240 already waited.
        days(241);
        talkTo(alpha);
        assertTrue(offered("ctb_alpha_ALScholarNewAShow"));
    }

    @Test
    void rebelDataIsAskedForThenSoldItsPointsPayAfter20DaysAndRevealTheMotherWhoseShipIsSold() throws Exception {
        modSystem();
        // the rebels' base: beating its guards starts the search for the mother
        CampaignFleetAPI rebels = host.TestHost.rebelBase(sector).getSystem().getEntities(CampaignFleetAPI.class)
                .stream().filter(f -> f.getFaction().getId().equals("ctb_rebel") && !f.hasTag("neutrino_high")).findFirst().orElseThrow();
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(rebels)).finish(sector.getPlayerFleet(), rebels.getFleetData().getMembersListCopy());
        CTBModPlugin.MotherStationFind = 100; // the setting: each item sold a point
        cargo.addSpecial(new SpecialItemData("ctb_damaged_rebel_data", null), 104f);
        talkTo(alpha);
        assertFalse(offered("ctb_alpha_sellData"));
        pick("ctb_alpha_askData");
        assertEquals(103f, special("ctb_damaged_rebel_data"));
        // Disabled until 10 seconds of the scene have passed.
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_alpha_ask_buydata_ops1"));
        seconds(10f);
        pick("ctb_alpha_ask_buydata_ops1");
        pick("ctb_alpha_sellData");
        // Confirms the picker with the cargo it offered, so every remaining data item is sold.
        dialog.getCargoPickerListener().pickedCargo(dialog.getCargoPickerCargo());
        // 103 items sold for 10300 credits, which is 100 credits each from a zero balance.
        assertEquals(10300f, cargo.getCredits().get());
        assertFalse(offered("ctb_alpha_getReward"));
        // 21 days, so the 20-day wait has passed.
        days(21);
        talkTo(alpha);
        // Read after the wait and just before the pick, so the check at 446 measures only the
        // reward's own increase.
        float before = CTBRebelBaseManager.getFindMother();
        pick("ctb_alpha_getReward");
        // The reward adds 206000 credits (216300 minus 10300), which is 2000 for each of the 103
        // items.
        assertEquals(216300f, cargo.getCredits().get());
        // The find counter grows by the number of items sold times motherFindMult. The small
        // tolerance allows for float rounding.
        assertEquals(before + 103f * CTBModPlugin.motherFindMult, CTBRebelBaseManager.getFindMother(), 0.001f);
        // past 100 points, the next reward reveals the mother's station
        cargo.addSpecial(new SpecialItemData("ctb_damaged_rebel_data", null), 1f);
        talkTo(alpha);
        pick("ctb_alpha_sellData");
        dialog.getCargoPickerListener().pickedCargo(dialog.getCargoPickerCargo());
        days(21);
        talkTo(alpha);
        pick("ctb_alpha_getReward");
        assertEquals("CTBMotherFind", last());
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_alpha_mother_find_ops"));
        // The scene's option opens once 3.1 seconds have passed.
        seconds(3.1f);
        pick("ctb_alpha_mother_find_ops");
        // the mother ship: under two million the purchase is withheld
        pick("ctb_alpha_menu");
        pick("ctb_alpha_buyMother");
        assertFalse(offered("ctb_alpha_buyMother_ops2"));
        seconds(5.1f);
        // Even after the 5.1-second scene, the buy option is not shown to a player with less than
        // two million.
        assertFalse(offered("ctb_alpha_buyMother_ops2"));
        // Reads the option's text from the map, which holds text per key.
        assertEquals("\"Alrina_SA_40\"", dialog.getOptionPanel().getOptions().get("ctb_alpha_buyMother_ops3"));
        pick("ctb_alpha_buyMother_ops3");
        cargo.getCredits().add(2000000f);
        pick("ctb_alpha_buyMother");
        // The balance is read just before buying, so exactly 2000000 must be deducted whatever was
        // already there.
        float credits = cargo.getCredits().get();
        pick("ctb_alpha_buyMother_ops2");
        assertEquals(credits - 2000000f, cargo.getCredits().get());
        assertFalse(offered("ctb_alpha_buyMother_ops2"));
        // A further 1.1 seconds pass before the buy option is withdrawn for good.
        seconds(1.1f);
        assertFalse(offered("ctb_alpha_buyMother"));
        days(121);
        List<FleetMemberAPI> stored = alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy();
        // The newest stored ship, the last in the list, is the bought mother ship in its empty
        // variant.
        assertEquals("ctb_mother_Empty", stored.get(stored.size() - 1).getVariant().getHullVariantId());
        // taken into the fleet, it carries the product center that the bought ability works through
        sector.getPlayerFleet().getFleetData().addFleetMember(stored.get(stored.size() - 1));
        assertTrue(sector.getPlayerFleet().getAbility("ctb_mother_product_manager").isUsable());
    }

    /** The mod's system with a player colony on Alpha's first planet, and a million credits. */
    private PlanetAPI playerColonyOnHerFirstPlanet() throws Exception {
        modSystem();
        // A plain get(), so a system without ctb_sys_planet1 throws NoSuchElementException.
        PlanetAPI planet = alpha.getPerson().getMarket().getStarSystem().getPlanets().stream().filter(p -> p.getId().equals("ctb_sys_planet1")).findFirst().get();
        // A size-3 market owned by the player, set up as the planet's market in both directions by
        // the next three calls.
        MarketAPI colony = Global.getFactory().createMarket("player_colony", "player_colony", 3);
        colony.setFactionId("player");
        colony.setPrimaryEntity(planet);
        planet.setMarket(colony);
        sector.getEconomy().addMarket(colony, false);
        // Added to whatever the balance already holds, so the assertions after it count from
        // 1000000 plus the starting credits.
        cargo.getCredits().add(1000000f);
        return planet;
    }

    @Test
    void aStationBuiltOnInstalmentsPaysAThirdNowAndTheMonthlyAmountOnceBuilt() throws Exception {
        PlanetAPI planet = playerColonyOnHerFirstPlanet();
        talkTo(alpha);
        // Not offered at the starting faction relation. Raising it to 0.6 and reopening the menu
        // brings the option up.
        assertFalse(offered("ctb_alpha_stationBuildConv"));
        alpha.getPerson().getFaction().getRelToPlayer().setRel(0.6f);
        pick("ctb_alpha_menu");
        pick("ctb_alpha_stationBuildConv");
        assertFalse(offered("ctb_alpha_stationBuildConv"));
        pick("ctb_alpha_InitStationBuilding");
        // Confirmation is not offered until a planet has been picked.
        assertFalse(offered("ctb_station_build_confirm_ops"));
        pick("ctb_station_build_planet_select_ops");
        // The picker offers only the player colony's planet.
        assertEquals(List.of(planet), dialog.getEntityPickerEntities());
        dialog.getEntityPickerListener().pickedEntity(planet);
        pick("ctb_station_build_payMode_ops");
        // Sets the monthly instalment to 50000 before the update pick applies it.
        dialog.getOptionPanel().setSelectorValue("ctb_building_month", 50000f);
        pick("ctb_station_build_update_month_ops");
        pick("ctb_station_build_confirm_ops");
        // a third of 950000 down (her market and the colony are 0 light-years apart)
        assertEquals(715000f, cargo.getCredits().get());
        // A station spawner is now registered with the runner.
        assertTrue(CjyToolClass.getRunner().hasStationSpawner());
        seconds(2.1f);
        assertTrue(offered("ctb_alpha_menu") && !offered("ctb_alpha_InitStationBuilding"));
        days(149);
        // Nothing is charged during the 149 days of building.
        assertEquals(715000f, cargo.getCredits().get());
        // built after 150 days: the first instalment is charged, and paid at the month's end,
        // when the next is booked in the new month's report
        days(2);
        assertEquals(665000f, cargo.getCredits().get());
        MonthlyReport report = SharedData.getData().getCurrentReport();
        // The report node's key joins a fixed prefix with the planet's name.
        MonthlyReport.FDNode node = report.getNode(report.getColoniesNode(), "ctb_station_building_pay_month_" + planet.getName());
        // The report node carries the same 50000 as its upkeep.
        assertEquals(50000f, node.upkeep);
        assertEquals("StationBuilder_17 " + planet.getName() + " 565000", node.name);
    }

    @Test
    void aStationPaidInFullCostsTheShownPriceTenPercentOff() throws Exception {
        PlanetAPI planet = playerColonyOnHerFirstPlanet();
        alpha.getPerson().getFaction().getRelToPlayer().setRel(0.6f);
        talkTo(alpha);
        pick("ctb_alpha_menu");
        pick("ctb_alpha_stationBuildConv");
        pick("ctb_alpha_InitStationBuilding");
        pick("ctb_station_build_planet_select_ops");
        dialog.getEntityPickerListener().pickedEntity(planet);
        pick("ctb_station_build_confirm_ops");
        // 950000 less a tenth
        assertEquals(145000f, cargo.getCredits().get());
    }

    @Test
    void barMissionGoesOnPastStage3OnceThePlayerBringsTheSalvagedShipsNewsToThePlanet() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2");
        cargo = sector.getPlayerFleet().getCargo();
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        CampaignFleetAPI guards = null;
        SectorEntityToken derelict = null;
        for (SectorEntityToken e : CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities()) {
            // Scans every entity in the strange planet's system. If several carry a flag, the last
            // one wins. If none does, the field stays null and open() gets null.
            if (e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Fleet")) guards = (CampaignFleetAPI) e;
            if (e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict")) derelict = e;
        }
        // the guards' greeting: not feared by a fleet under a hundred points
        open(guards);
        assertEquals("\"Dialog_PirateContact\"", last());
        open(derelict);
        pick("ctb_mission_salvageShip");
        // Exactly one return intel is created by the salvage.
        assertEquals(1, sector.getIntelManager().getIntel(CTBStage3ReturnIntel.class).size());
        days(30);
        // Thirty days on, the bar does not offer the mission yet, because the news has not reached
        // the planet.
        assertFalse(missionAtTheBar());
        // The planet is stored in the mission's event data and is cast back from the generic
        // value.
        open((PlanetAPI) CjyToolClass.getEventData("CTB_Mission_Data_planet", "$CTB_Bar_Mission_Event_Data"));
        days(1);
        // Every return intel must have ended. allMatch is also true if the list is empty.
        assertTrue(sector.getIntelManager().getIntel(CTBStage3ReturnIntel.class).stream().allMatch(i -> ((CTBStage3ReturnIntel) i).isEnded()));
        assertTrue(missionAtTheBar());
        // without the ship, she offers the retry: a derelict bexhed in a system away from the player, with no guards
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 4);
        assertEquals("CTB_Mission_Stage3_ReAccept", CTBBarMissionEvent.getEventData(CTBBarMissionEvent.EventStageKey));
        assertEquals("ctb_bexhed", CjyToolClass.getEventData("CTB_Mission_Stage2_Shipid", "$CTB_Bar_Mission_Event_Data"));
    }

    boolean missionAtTheBar() {
        // Opens a fresh bar dialog on the host market each time, so the offer reflects the current
        // state.
        InteractionDialogAPI bar = new InteractionDialogAPI(new BarCMD(), sector.getEconomy().getMarket("host_market").getPrimaryEntity());
        return ((BarCMD) bar.getPlugin()).getOffered().stream().anyMatch(e -> e instanceof CTBBarMissionEvent);
    }

    @Test
    void atTheStrangePlanetTheStationsGoodsAreDeliveredThenAlrinaGivesTheMissionsGifts() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage4");
        cargo = sector.getPlayerFleet().getCargo();
        // addFleetMember returns the new member, which is made the flagship.
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        // the mission's fourth stage at the bar: the player takes Alrina's offer of a station at the strange planet
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 300);
        PlanetAPI planet = CTBModPlugin.getStrangePlanet();
        cargo.addCommodity("metals", 300f);
        cargo.addCommodity("supplies", 300f);
        cargo.addCommodity("crew", 150f);
        open(planet);
        pick("ctb_mission_CheckBuilding");
        // all the metals go toward the 4000 asked; supplies keep a reserve of 200, so 100 of the 1000 go
        assertEquals(0f, cargo.getCommodityQuantity("metals"));
        // 4000 asked minus the 300 delivered leaves 3700 still needed.
        assertEquals(3700, CTBBarMissionEvent.getEventData("NeedMetal"));
        assertEquals(200f, cargo.getCommodityQuantity("supplies"));
        // Only 100 of the 300 supplies go, because 200 are kept back. That leaves 1000 minus 100,
        // so 900 still needed.
        assertEquals(900, CTBBarMissionEvent.getEventData("NeedSupply"));
        // and crew the cruiser's minimum of 100
        assertEquals(100f, cargo.getCommodityQuantity("crew"));
        // 50 of the 150 crew go, leaving the 100 minimum. The crew need drops from 3000 to 2950.
        assertEquals(2950, CTBBarMissionEvent.getEventData("NeedCrew"));
        cargo.addCommodity("metals", 3700f);
        cargo.addCommodity("supplies", 900f);
        // Heavy machinery and rare metals are supplied only now, so the first check had no stock
        // of them to take.
        cargo.addCommodity("heavy_machinery", 1500f);
        cargo.addCommodity("rare_metals", 1000f);
        cargo.addCommodity("crew", 2950f);
        pick("ctb_mission_CheckBuilding");
        assertTrue(lines().contains("\"Alrina_Delv_Complete\""), lines().toString());
        // The build flag is removed from the planet's memory once delivery is complete.
        assertFalse(planet.getMemoryWithoutUpdate().contains("$CTB_Strange_Planet_BuildStation"));
        // within 20 days her station stands; she has the long way's gifts
        days(20);
        alpha = CjyToolClass.getCharaAlpha();
        talkTo(alpha);
        pick("ctb_alpha_EnergyCoreShip");
        // Index 1 is the member after the flagship, which is the ship just given.
        assertEquals("ctb_bexhed_Release", sector.getPlayerFleet().getFleetData().getMembersListCopy().get(1).getVariant().getHullVariantId());
        assertFalse(offered("ctb_alpha_EnergyCoreShip"));
        pick("ctb_alpha_GiveMsl");
        // 120 erosion ammo is added to the cargo.
        assertEquals(120f, cargo.getCommodityQuantity("ctb_erosion_ammo"));
        assertFalse(offered("ctb_alpha_GiveMsl"));
        pick("ctb_alpha_canGiveIndustry");
        assertFalse(offered("ctb_alpha_canGiveIndustry"));
        days(121);
        talkTo(alpha);
        pick("ctb_alpha_GiveIndustry");
        // The blueprint is counted with its own data id, which special() cannot do.
        assertEquals(1f, cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("industry_bp", "ctb_erosionprod")));
        assertFalse(offered("ctb_alpha_GiveIndustry"));
    }

    @Test
    void turningGredaInAtTheHegemonysDerelictClosesTheShopAndFinesHer() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2_Heg");
        // the derelict that the mission's Hegemony line puts in the strange planet's system
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        SectorEntityToken derelict = CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities().stream()
                .filter(e -> e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_Derelict_Heg")).findFirst().orElseThrow();
        CTBEventPersonData gamma = CjyToolClass.getCharaGamma();
        // Adds the difference so that gamma's balance is exactly 10000, whatever it was before.
        gamma.addRemoveCredits(10000f - gamma.getCredits());
        float rel = gamma.getPerson().getRelToPlayer().getRel();
        open(derelict);
        assertTrue(offered("ctb_mission_RelPlus"));
        pick("ctb_mission_RelMinus");
        assertTrue(CTBBarShopEvent.isClosed());
        // 10000 down to 1000: a fine of 9000, nine tenths of her balance.
        assertEquals(1000f, gamma.getCredits(), 0.01f);
        // Her relation to the player drops by 0.1 from its value before the dialog.
        assertEquals(rel - 0.1f, gamma.getPerson().getRelToPlayer().getRel(), 0.001f);
        assertEquals(List.of("ctb_leave"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
        open(derelict);
        // Reopening the derelict no longer offers the choice to turn her in.
        assertFalse(offered("ctb_mission_RelMinus"));
    }

    @Test
    void bellasOfficerCostsThePriceSheNamedAHighOneAStoryPointAndIsRefusedWithoutTheCredits() throws Exception {
        modSystem();
        CTBEventPersonData beta = CjyToolClass.getCharaBeta();
        // A static setting, so the value stays set for any later test in the same JVM unless it is
        // changed again.
        CTBModPlugin.officerHireMode = "mode0"; // the setting: the older hire
        cargo.getCredits().add(200000f);
        talkTo(beta);
        assertEquals("ctbNoFixRelBeta", last());
        pick("ctb_beta_hire");
        pick("ctb_beta_OfficerSteady");
        pick("ctb_beta_OfficerHigh");
        int price = beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice");
        // Converts the price to text, because the line only has to contain the number.
        assertTrue(last().contains("" + price), last());
        // a story option: closed to a player with no story point, and it spends the one she has
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_beta_OfficerGet"));
        pick("ctb_beta_officer_abort");
        pick("ctb_beta_hire");
        pick("ctb_beta_OfficerSteady");
        sector.getPlayerStats().addStoryPoints(1, null, false);
        pick("ctb_beta_OfficerHigh");
        // The price is read again, because the second offer may name a different price.
        price = beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice");
        pick("ctb_beta_OfficerGet");
        assertEquals(0, sector.getPlayerStats().getStoryPoints());
        // Exactly the named price is deducted from the 200000 added.
        assertEquals(200000f - price, cargo.getCredits().get());
        assertEquals(1, sector.getPlayerFleet().getFleetData().getOfficersCopy().size());
        // The one officer hired has the steady personality chosen in the options.
        assertEquals("steady", sector.getPlayerFleet().getFleetData().getOfficersCopy().get(0).getPersonalityAPI().getId());
        // with fewer credits than the price, no officer, no story point spent and only the way back
        cargo.getCredits().set(1000f);
        sector.getPlayerStats().addStoryPoints(1, null, false);
        pick("ctb_beta_hire");
        pick("ctb_beta_OfficerTimid");
        pick("ctb_beta_OfficerHigh");
        pick("ctb_beta_OfficerGet");
        // The story point added at 678 is still there, which shows a refused hire spends nothing.
        assertEquals(1, sector.getPlayerStats().getStoryPoints());
        assertEquals(1000f, cargo.getCredits().get());
        assertEquals(1, sector.getPlayerFleet().getFleetData().getOfficersCopy().size());
        // The refused hire leaves only the abort option.
        assertEquals(List.of("ctb_beta_officer_abort"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
        pick("ctb_beta_officer_abort");
        assertTrue(offered("ctb_beta_hire"));
    }

    @Test
    void bellasOfficerGachaTakesThePaymentAndRefundsAllButHerCutOnAbort() throws Exception {
        modSystem();
        CTBEventPersonData beta = CjyToolClass.getCharaBeta();
        cargo.getCredits().add(100000f);
        talkTo(beta);
        pick("ctb_beta_hire");
        // The gacha stake is set through the option panel's selector before confirming.
        dialog.getOptionPanel().setSelectorValue("ctb_hire_price", 20000f);
        pick("ctb_beta_officer_gacha_confirm");
        // Bella keeps 30% (6000) at once
        assertEquals(80000f, cargo.getCredits().get());
        pick("ctb_beta_officer_gacha_abort");
        // The abort refunds 14000, the stake less her 6000 cut.
        assertEquals(94000f, cargo.getCredits().get());
        assertTrue(sector.getPlayerFleet().getFleetData().getOfficersCopy().isEmpty());
        // the next roll, a day on, is paid past the cooldown; at 45000 its confirmation is a story option that spends the player's one point
        days(1);
        pick("ctb_beta_hire");
        dialog.getOptionPanel().setSelectorValue("ctb_hire_price", 45000f);
        sector.getPlayerStats().addStoryPoints(1, null, false);
        pick("ctb_beta_officer_gacha_confirm");
        // The option id is used exactly as the dialog defines it.
        pick("ctb_beta_officer_gacha_cofirm");
        assertEquals(1, sector.getPlayerFleet().getFleetData().getOfficersCopy().size());
        // The hire spent the player's only story point.
        assertEquals(0, sector.getPlayerStats().getStoryPoints());
    }

    @Test
    void bellaFarBelowHostileTalksThenSendsAFleetAfterThePlayer() throws Exception {
        modSystem();
        CTBEventPersonData beta = CjyToolClass.getCharaBeta();
        beta.getPerson().getRelToPlayer().setRel(-0.5f);
        beta.getPerson().getFaction().getRelToPlayer().setRel(-0.7f);
        talkTo(beta);
        assertEquals("ctbNoFixRelBeta5", last());
        // At these relations, sending the fleet is the only option.
        assertEquals(List.of("ctb_beta_spawnEngageFleet"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
        seconds(2.1f);
        assertEquals("\"Bella_SA_23\"", last());
        pick("ctb_beta_spawnEngageFleet");
        // Twenty seconds on, nothing new has been written to the text panel.
        seconds(20f);
        assertEquals("\"Bella_SA_23\"", last());
        assertTrue(beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBBetaEngagementFleetSpawned"));
        // sent once: the next greeting is cold, and only leaving is offered
        talkTo(beta);
        assertEquals("ctbNoFixRelBeta4", last());
        assertEquals(List.of("ctb_leave"), List.copyOf(dialog.getOptionPanel().getOptions().keySet()));
    }
}
