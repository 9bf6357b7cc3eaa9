package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MonthlyReport;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager.CharaFelling;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;
import data.scripts.campaign.fleet.CTBGredaFleetManager;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Alpha's rule command and the mission, greeting and portrait commands, run from rules.csv rows through a dialog at the host's market. */
class AlphaRuleCommandsTest {
    SectorAPI sector;
    MarketAPI market;
    InteractionDialogAPI dialog;
    CTBEventPersonData alpha;
    CargoAPI cargo;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
        market = sector.getEconomy().getMarket("host_market");
        dialog = new InteractionDialogAPI(new RuleBasedInteractionDialogPluginImpl(), market.getPrimaryEntity());
        alpha = CjyToolClass.getCharaAlpha();
        cargo = sector.getPlayerFleet().getCargo();
    }

    void pick(String option) {
        dialog.getPlugin().optionSelected(null, option);
    }

    List<String> lines() {
        return dialog.getTextPanel().getParagraphs();
    }

    String last() {
        return lines().get(lines().size() - 1);
    }

    void days(float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    /** Seconds in a dialog: the campaign is paused, only what runs while paused goes on. */
    void seconds(float n) {
        sector.setPaused(true);
        for (int i = 0; i < n * 10; i++) sector.advance(0.1f);
        sector.setPaused(false);
    }

    /** Alpha keeps shop at the host's market, as she does at her station once it is built. */
    void alphaAtTheMarket() {
        alpha.getPerson().setMarket(market);
        market.addSubmarket("storage");
    }

    float special(String id) {
        return cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData(id, null));
    }

    @Test
    void missionGreetingsDependOnTheFleetsStrengthAndItsLobsters() {
        // fleet points (10) above a random one to two times the size are feared
        sector.getPlayerFleet().getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack"));
        pick("ctb_mission_pirategreeting_100");
        assertEquals("\"Dialog_PirateContact\"", last());
        pick("ctb_mission_pirategreeting_1");
        assertEquals("\"Dialog_PirateContact_Fear\"", last());
        cargo.addCommodity("lobster", 2f);
        pick("ctb_mission_remnantsgreeting_100");
        assertTrue(last().contains("P6Dialog_RemnantsContact_P1BDialog_RemnantsContact_P7"), last());
    }

    @Test
    void showPersonVisualShowsThePlanetOrAPortraitAndQueuesItsFaces() {
        pick("ctb_show_planetVisual");
        assertEquals(market.getPrimaryEntity(), dialog.getVisualPanel().getPlanet());
        pick("ctb_show_alpha_Speak_SAD_HAPPY");
        assertEquals(alpha.getPerson(), dialog.getVisualPanel().getFirstPerson());
        seconds(0.5f);
        assertEquals(CharaFelling.HAPPY, alpha.getController().getFelling());
        // any other action name sets the face at once and plays as the face's own frames
        pick("ctb_show_alpha_sigh_TIRED");
        seconds(0.1f);
        assertTrue(alpha.getPerson().getPortraitSprite().contains("ctb_chara02_tired_sigh"), alpha.getPerson().getPortraitSprite());
        seconds(0.5f);
        assertEquals(CharaFelling.SMILE, alpha.getController().getFelling());
        // V2 drives Beta's face without showing her
        pick("ctb_show2_beta_Laugh_HAPPY_SMILE");
        assertEquals(alpha.getPerson(), dialog.getVisualPanel().getFirstPerson());
        seconds(0.6f);
        assertEquals(CharaFelling.SMILE, CjyToolClass.getCharaBeta().getController().getFelling());
    }

    @Test
    void turningGredaInClosesTheShopFinesHerAndEmptiesHerFleet() {
        CTBEventPersonData gamma = CjyToolClass.getCharaGamma();
        gamma.addRemoveCredits(10000f - gamma.getCredits());
        float rel = gamma.getPerson().getRelToPlayer().getRel();
        CTBGredaFleetManager.getInstance().getGredaFleetCargo().addCommodity("metals", 100f);
        CTBGredaFleetManager.getMemberRecorder().add("ctb_twilight_Standard");
        pick("ctb_mission_RelMinus");
        assertTrue(CTBBarShopEvent.isClosed());
        assertEquals(1000f, gamma.getCredits(), 0.01f);
        assertTrue(CTBGredaFleetManager.getInstance().getGredaFleetCargo().getStacksCopy().isEmpty());
        assertTrue(CTBGredaFleetManager.getMemberRecorder().isEmpty());
        assertEquals(1, sector.getPlayerStats().getStoryPoints());
        assertEquals(rel - 0.1f, gamma.getPerson().getRelToPlayer().getRel(), 0.001f);
        assertTrue(sector.getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3HasPrisoner"));
    }

    @Test
    void checkBuildingDeliversWhatTheFleetHasAndKeepsTheRestOwed() {
        CTBBarMissionEvent.setEventData("NeedMetal", 500);
        CTBBarMissionEvent.setEventData("NeedRareM", 0);
        CTBBarMissionEvent.setEventData("NeedHeavyM", 0);
        CTBBarMissionEvent.setEventData("NeedSupply", 50);
        CTBBarMissionEvent.setEventData("NeedCrew", 0);
        cargo.addCommodity("metals", 300f);
        cargo.addCommodity("supplies", 300f);
        pick("ctb_mission_CheckBuilding");
        assertEquals(0f, cargo.getCommodityQuantity("metals"));
        assertEquals(200, CTBBarMissionEvent.getEventData("NeedMetal"));
        // supplies keep a reserve of 200, the 50 owed are taken from the rest
        assertEquals(250f, cargo.getCommodityQuantity("supplies"));
        assertEquals(0, CTBBarMissionEvent.getEventData("NeedSupply"));
        assertTrue(lines().contains("Intel_Putted_String300Intel_Unit_String Intel_Remaining_String200Intel_Unit_String"
                + Global.getSettings().getCommoditySpec("metals").getName()), lines().toString());
    }

    @Test
    void nanoforgeRepairTakesTheForgeAndACoreAndGivesAPristineForgeAfter120Days() {
        alphaAtTheMarket();
        cargo.addSpecial(new SpecialItemData("corrupted_nanoforge", null), 1f);
        cargo.addCommodity("alpha_core", 1f);
        pick("ctb_alpha_FixNano");
        assertEquals(0f, special("corrupted_nanoforge"));
        assertEquals(0f, cargo.getCommodityQuantity("alpha_core"));
        days(119);
        assertFalse(sector.getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoFixed"));
        days(2);
        assertTrue(sector.getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoFixed"));
        pick("ctb_alpha_FixedNano");
        assertEquals(1f, special("pristine_nanoforge"));
        assertEquals(1f, cargo.getCommodityQuantity("alpha_core"));
        assertFalse(sector.getMemoryWithoutUpdate().contains("$CTB_AlphaNanoFixed"));
        // the paid repair opens, at a price re-rolled around 450000
        assertTrue(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanUpgradeNanoFrogeExtra"));
        int price = alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTBAlphaFixNanoPrice");
        assertTrue(price > 350000 && price < 550000, "" + price);
        // without the credits the paid repair is refused
        cargo.addSpecial(new SpecialItemData("corrupted_nanoforge", null), 1f);
        pick("ctb_alpha_FixNano2");
        assertEquals("\"Alrina_SA_07\"", last());
        assertEquals(1f, special("corrupted_nanoforge"));
    }

    @Test
    void nanoEventFirstIssuesItsIntelThenWantsAForge() {
        alphaAtTheMarket();
        pick("ctb_alpha_NanoEvent");
        assertEquals("\"Alrina_SA_03\"", last());
        assertEquals(true, CjyToolClass.getEventData("AlphaNanoEvent", "$CTBAlphaMission"));
        assertEquals(1, sector.getIntelManager().getIntel(data.scripts.campaign.bar.events.CTBCommonImportantIntel.class).size());
        pick("ctb_alpha_NanoEvent");
        assertEquals("\"Alrina_SA_02\"", last());
    }

    @Test
    void energyCoreShipGiftJoinsTheFleetAndOpensTheIndustryOfferWhichReopensAfter120Days() {
        FleetMemberAPI flagship = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_twilight_Standard");
        sector.getPlayerFleet().getFleetData().addFleetMember(flagship);
        sector.getPlayerFleet().getFleetData().setFlagship(flagship);
        pick("ctb_alpha_EnergyCoreShip");
        FleetMemberAPI gift = sector.getPlayerFleet().getFleetData().getMembersListCopy().get(1);
        assertEquals("ctb_bexhed_Release", gift.getVariant().getHullVariantId());
        assertEquals(0.7f, gift.getRepairTracker().getCR());
        assertEquals(20f, cargo.getCommodityQuantity("ctb_red_crystal"));
        assertTrue(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry"));
        pick("ctb_alpha_canGiveIndustry");
        assertFalse(alpha.getPerson().getMemoryWithoutUpdate().contains("$CTBCanGivePlayerIndustry"));
        days(121);
        assertTrue(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry2"));
        pick("ctb_alpha_GiveIndustry");
        assertEquals(1f, cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("industry_bp", "ctb_erosionprod")));
    }

    @Test
    void scholarShipIsResearchedThenTenshiJoinsAtTheBarAndMeetsAlpha() {
        assertNull(scholarOffered());
        // Tenshi waits at the bar once Alpha keeps a market, and joins the player's fleet
        alphaAtTheMarket();
        scholarAtTheBar();
        assertEquals(CTBScholarBarEvent.State.SECOND, CTBScholarBarEvent.getState());
        assertTrue(CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBScholarEventPerson"));
        assertTrue(sector.getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBPlayerFleetHasTenshi"));
        assertNull(scholarOffered());
        // a damaged scholar ship in the fleet is repaired and handed over, and the research starts
        FleetMemberAPI scholar = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
        scholar.getStatus().setHullFraction(0.5f);
        sector.getPlayerFleet().getFleetData().addFleetMember(scholar);
        pick("ctb_alpha_ALScholarCheck");
        assertFalse(scholar.needsRepairs());
        assertTrue(sector.getPlayerFleet().getFleetData().getMembersListCopy().isEmpty());
        days(240);
        assertTrue(alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_AlphaALSResearchComplete"));
        assertEquals(CTBScholarBarEvent.State.THIRD, CTBScholarBarEvent.getState());
        // research done: Alpha meets Tenshi, who leaves the fleet
        pick("ctb_alpha_ALSCheckTenshi");
        assertEquals(CTBScholarBarEvent.getTenshi(), dialog.getVisualPanel().getSecondPerson());
        assertFalse(sector.getPlayerFleet().getMemoryWithoutUpdate().contains("$CTBPlayerFleetHasTenshi"));
        assertEquals("\"Tenshi。\"", lines().get(lines().size() - 2));
        pick("ctb_alpha_ALSTenshiConversation2");
        pick("ctb_alpha_ALSTenshiConversation3");
        assertEquals("ctb_apprentice_Standard", dialog.getVisualPanel().getFleetMember().getVariant().getHullVariantId());
        assertEquals(2, market.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy().size());
        pick("ctb_alpha_ALScholarFinish");
        assertTrue(CTBScholarBarEvent.isFinished());
        assertNull(scholarOffered());
    }

    PortsideBarEvent scholarOffered() {
        InteractionDialogAPI bar = new InteractionDialogAPI(new BarCMD(), market.getPrimaryEntity());
        for (PortsideBarEvent e : ((BarCMD) bar.getPlugin()).getOffered()) if (e instanceof CTBScholarBarEvent) return e;
        return null;
    }

    void scholarAtTheBar() {
        InteractionDialogAPI bar = new InteractionDialogAPI(new BarCMD(), market.getPrimaryEntity());
        PortsideBarEvent event = null;
        for (PortsideBarEvent e : ((BarCMD) bar.getPlugin()).getOffered()) if (e instanceof CTBScholarBarEvent) event = e;
        assertNotNull(event);
        bar.getPlugin().optionSelected(null, event);
        assertTrue(bar.getTextPanel().getParagraphs().contains("Scholar_addPromptAndOption_01"));
    }

    @Test
    void lowRelationGreetingMendsTheFactionOnceWhileAlphaStillLikesThePlayer() {
        PersonAPI a = alpha.getPerson();
        market.setFactionId(a.getFaction().getId());
        a.getRelToPlayer().setRel(0.5f);
        a.getFaction().getRelToPlayer().setRel(-0.5f);
        pick("ctb_alpha_lowRelGreeting");
        assertEquals("ctbFixRelAlpha", last());
        assertEquals(-0.1f, a.getFaction().getRelToPlayer().getRel(), 0.001f);
        assertEquals(0.3f, a.getRelToPlayer().getRel(), 0.001f);
        pick("ctb_alpha_lowRelGreeting_again");
        assertEquals("ctbGoodRelAlpha", last());
        // a tenth of the hostile points toward Greda's fleet counts against the player
        CTBGredaFleetManager.addHostilePoint(10, true);
        pick("ctb_alpha_lowRelGreeting");
        assertEquals("ctbNoFixRelAlpha2", last());
        market.setFactionId("hegemony");
        pick("ctb_alpha_lowRelGreeting");
        assertEquals("ctbNoFixRelAlpha4", last());
    }

    @Test
    void delayedLinesComeAfterTheirSecondsOrAtOnceWhenStopped() {
        dialog.getOptionPanel().addOption("ops1", "ctb_alpha_scholar_ops1");
        pick("ctb_alpha_addDelayAction_ALScholar");
        assertEquals("\".....?\"", last());
        assertFalse(dialog.getOptionPanel().isEnabled("ctb_alpha_scholar_ops1"));
        seconds(1.1f);
        assertEquals("\"Alrina_SA_20\"", last());
        seconds(1.5f);
        assertEquals("\"Alrina_SA_21\"", last());
        assertTrue(dialog.getOptionPanel().isEnabled("ctb_alpha_scholar_ops1"));
        pick("ctb_alpha_addDelayAction_ALScholar_2");
        pick("ctb_alpha_StopDelayAction_ALScholar_2");
        seconds(0.1f);
        assertEquals(List.of("\"Alrina_SA_24\"", "........", "\"Alrina_SA_25\""), lines().subList(lines().size() - 3, lines().size()));
        seconds(5f);
        assertEquals("\"Alrina_SA_25\"", last());
    }

    @Test
    void soldRebelDataPaysAtOnceAndItsPointsPayAgainAfter20Days() {
        int find = CTBModPlugin.MotherStationFind;
        CTBModPlugin.MotherStationFind = 100;
        try {
            cargo.addSpecial(new SpecialItemData("ctb_damaged_rebel_data", null), 3f);
            pick("ctb_alpha_sellData");
            assertEquals(3f, dialog.getCargoPickerCargo().getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_damaged_rebel_data", null)));
            dialog.getCargoPickerListener().pickedCargo(dialog.getCargoPickerCargo());
        } finally {
            CTBModPlugin.MotherStationFind = find;
        }
        assertEquals(0f, special("ctb_damaged_rebel_data"));
        assertEquals(300f, cargo.getCredits().get());
        assertEquals(3, alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTB_DataReward"));
        pick("ctb_alpha_hasReward");
        assertFalse(lines().contains("ctb_alpha_hasReward"));
        days(21);
        pick("ctb_alpha_hasReward");
        assertEquals("ctb_alpha_hasReward", last());
        float rel = alpha.getPerson().getRelToPlayer().getRel();
        float before = CTBRebelBaseManager.getFindMother();
        pick("ctb_alpha_getReward");
        assertEquals(6300f, cargo.getCredits().get());
        assertEquals(before + 3f * CTBModPlugin.motherFindMult, CTBRebelBaseManager.getFindMother(), 0.001f);
        assertEquals(rel + 0.03f, alpha.getPerson().getRelToPlayer().getRel(), 0.001f);
        assertFalse(alpha.getPerson().getMemoryWithoutUpdate().contains("$CTB_DataReward"));
    }

    @Test
    void motherShipOfferWithholdsThePurchaseUnderTwoMillionAndTheBoughtShipReachesStorage() {
        alphaAtTheMarket();
        cargo.getCredits().add(1000000f);
        dialog.getOptionPanel().addOption("buy", "ctb_alpha_buyMother_ops2");
        pick("ctb_alpha_buyMother");
        assertEquals("ctb_mother_Empty", dialog.getVisualPanel().getFleetMember().getVariant().getHullVariantId());
        assertFalse(dialog.getOptionPanel().getOptions().containsKey("ctb_alpha_buyMother_ops2"));
        seconds(5.1f);
        assertEquals("\"Alrina_SA_38 2080000 2000000\"", lines().get(lines().size() - 1));
        assertFalse(dialog.getOptionPanel().getOptions().containsKey("ctb_alpha_buyMother_ops2"));
        assertEquals("\"Alrina_SA_40\"", dialog.getOptionPanel().getOptions().get("ctb_alpha_buyMother_ops3"));
        cargo.getCredits().add(2000000f);
        pick("ctb_alpha_buyMotherConfirm");
        assertEquals(1000000f, cargo.getCredits().get());
        assertTrue(sector.getPlayerFleet().getAbility("ctb_mother_product_manager") != null);
        days(121);
        List<FleetMemberAPI> stored = market.getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy();
        assertEquals("ctb_mother_Empty", stored.get(0).getVariant().getHullVariantId());
        // taken into the fleet, it carries the product center that the bought ability works through
        sector.getPlayerFleet().getFleetData().addFleetMember(stored.get(0));
        assertTrue(sector.getPlayerFleet().getAbility("ctb_mother_product_manager").isUsable());
    }

    @Test
    void stationBuiltOnInstalmentsPaysAThirdNowAndTheMonthlyAmountOnceBuilt() {
        alphaAtTheMarket();
        // a player colony on the other system's planet
        var planet = CTBModPlugin.getStrangePlanet();
        MarketAPI colony = Global.getFactory().createMarket("player_colony", "player_colony", 3);
        colony.setFactionId("player");
        colony.setPrimaryEntity(planet);
        planet.setMarket(colony);
        sector.getEconomy().addMarket(colony, false);
        cargo.getCredits().add(1000000f);
        pick("ctb_alpha_InitStationBuilding");
        pick("ctb_alpha_playerRefStationBuildPicker");
        assertEquals(List.of(planet), dialog.getEntityPickerEntities());
        dialog.getEntityPickerListener().pickedEntity(planet);
        assertTrue(dialog.getOptionPanel().getOptions().containsKey("ctb_station_build_confirm_ops"));
        pick("ctb_alpha_ctb_station_build_paymode_change");
        pick("ctb_alpha_showBuildingDetails");
        dialog.getOptionPanel().setSelectorValue("ctb_building_month", 50000f);
        pick("ctb_alpha_ctb_station_build_month_change");
        pick("ctb_alpha_ctb_station_build_confirm");
        // a third of 950000 down (Alpha's market and the colony are 0 light-years apart)
        assertEquals(715000f, cargo.getCredits().get());
        assertTrue(CjyToolClass.getRunner().hasStationSpawner());
        days(149);
        assertEquals(715000f, cargo.getCredits().get());
        // built after 150 days: the first instalment is charged, and paid at the month's end,
        // when the next is booked in the new month's report
        days(2);
        assertEquals(665000f, cargo.getCredits().get());
        MonthlyReport report = SharedData.getData().getCurrentReport();
        MonthlyReport.FDNode node = report.getNode(report.getColoniesNode(), "ctb_station_building_pay_month_host_planet2");
        assertEquals(50000f, node.upkeep);
        assertEquals("StationBuilder_17 host_planet2 565000", node.name);
    }
}
