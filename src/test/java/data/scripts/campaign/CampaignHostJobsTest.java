/*
 * Drives the mod's campaign features day by day through the host and asserts what results. It
 * covers the second blue house launching a greenhouse and the rebel bases revealing themselves,
 * sending raiders and Beta's task force, and paying out when their station is lost. It also covers
 * the mother ship's production order, the Hegemony mission line's fleets, the refining station's
 * blue house demands, the AI cores on the system's stations and how addMarket treats ore
 * conditions. Each test starts its own sector, stores it in the field that days() advances, then
 * checks state after the time has passed.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.junit.jupiter.api.Test;

import data.hullmods.CTBMotherProductCenter;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.entity.CTBGreenHouseEntityPlugin;
import data.scripts.campaign.intel.bases.CTBRebelBaseIntel;
import data.scripts.world.systems.CTBSystemGenerator;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Campaign jobs as a player reaches them from a new game, through what the host does each frame, day and battle. */
class CampaignHostJobsTest {
    SectorAPI sector;

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    @Test
    void blueHouse2PreparesAndLaunchesItsGreenhouseWhichTurnsTheOreItsFleetsBringIntoCrystal() throws Exception {
        sector = host.TestHost.modSystem();
        StarSystemAPI system = sector.getStarSystem(CTBModPlugin.CTB_SYSTEM_NAME);
        MarketAPI market = sector.getEconomy().getMarket("ctb_sys_planet4_Market");
        days(1);
        // launch materials are demanded from the first frames on
        assertEquals(2f, market.getIndustry("ctb_bluehouse2").getDemand("metals").getQuantity().getModifiedValue());
        // Ninety-nine more days, a hundred in all, gives the greenhouse time to be prepared and
        // launched.
        days(99);
        // The greenhouse is found by its id, which is the market's primary entity id with
        // ctb_greenhouse appended; orElseThrow fails the test when it is missing.
        SectorEntityToken greenhouse = system.getAllEntities().stream().filter(e -> e.getId().equals(market.getPrimaryEntity().getId() + "ctb_greenhouse")).findFirst().orElseThrow();
        assertInstanceOf(CTBGreenHouseEntityPlugin.class, greenhouse.getCustomPlugin());
        assertEquals(system.getStar(), greenhouse.getOrbitFocus());
        // the harvest fleets bring it ore, which turns blue as its plants grow
        CTBGreenHouseEntityPlugin plant = (CTBGreenHouseEntityPlugin) greenhouse.getCustomPlugin();
        // Advances one day at a time for at most 80 days and stops as soon as any blue storage
        // appears, so a quick harvest does not run the full span.
        for (int d = 0; d < 80 && plant.getBlueStorage() == 0f; d++) days(1);
        assertTrue(plant.getBlueStorage() > 0f);
    }

    @Test
    void rebelBaseIntelShowsOnceThePlayerEntersItsSystemAndBetaSendsOneTaskForce() throws Exception {
        sector = host.TestHost.modSystem();
        CTBRebelBaseIntel base = host.TestHost.rebelBase(sector);
        assertTrue(base.isHidden());
        // Moving the player's fleet into the base's system is what must reveal the base by the
        // next day.
        base.getSystem().addEntity(sector.getPlayerFleet());
        days(1);
        assertFalse(base.isHidden());
        // This is 121 more days, 122 since the start. Fleets are then counted across every star
        // system, and commanders are compared by identity with Beta's person, so only fleets she
        // leads count.
        days(121);
        int beta = 0;
        for (StarSystemAPI s : sector.getStarSystems())
            for (CampaignFleetAPI f : s.getEntities(CampaignFleetAPI.class)) if (f.getCommander() == CjyToolClass.getCharaBeta().getPerson()) beta++;
        assertEquals(1, beta);
    }

    @Test
    void rebelBaseRaidersPatrolTheJumpPointsOfTheSystemTheyRaid() throws Exception {
        sector = host.TestHost.modSystem();
        CTBRebelBaseIntel base = host.TestHost.rebelBase(sector);
        List<CampaignFleetAPI> raiders = new ArrayList<>();
        // Looks in the raided system every day for up to 45 days and stops after the first day on
        // which any fleet carrying the raider memory flag is there.
        for (int d = 0; d < 45 && raiders.isEmpty(); d++) {
            days(1);
            for (CampaignFleetAPI f : base.getTarget().getEntities(CampaignFleetAPI.class))
                if (f.getMemoryWithoutUpdate().getBoolean(CTBRebelBaseIntel.CTB_RAIDER_KEY)) raiders.add(f);
        }
        assertFalse(raiders.isEmpty());
        // Every raider found must have an assignment target that lies inside the system being
        // raided.
        for (CampaignFleetAPI f : raiders) assertEquals(base.getTarget(), f.getCurrentAssignment().getTarget().getContainingLocation());
    }

    @Test
    void aBaseStationLostInBattleLeavesItsSystemPaysThePlayerAndItsIntelStillOpens() throws Exception {
        sector = host.TestHost.modSystem();
        CTBRebelBaseIntel base = host.TestHost.rebelBase(sector);
        CampaignFleetAPI station = (CampaignFleetAPI) base.getEntity();
        StarSystemAPI system = base.getSystem();
        float credits = sector.getPlayerFleet().getCargo().getCredits().get();
        // Ends a battle between the player's fleet and the station, handing over the station's
        // full member list.
        new BattleAPI(List.of(sector.getPlayerFleet()), List.of(station)).finish(sector.getPlayerFleet(), station.getFleetData().getMembersListCopy());
        assertFalse(station.isAlive());
        assertFalse(system.getAllEntities().contains(station));
        assertTrue(sector.getPlayerFleet().getCargo().getCredits().get() > credits);
        assertTrue(base.isEnding());
        TooltipMakerAPI info = new TooltipMakerAPI();
        base.createSmallDescription(info, 300f, 0f);
        // The tooltip records string keys followed by their arguments, so the first
        // space-separated word of the first paragraph identifies the ending text.
        assertEquals("CTBRebelBaseIntel_03", info.getParagraphs().get(0).split(" ")[0]);
    }

    @Test
    void motherProductionCenterBuildsAKnownHullAndAWeaponPricedFromTheHostsMetalsAndDeliversThem() throws Exception {
        sector = host.TestHost.motherStart();
        CampaignFleetAPI fleet = sector.getPlayerFleet();
        sector.getPlayerFaction().addKnownShip("ctb_gaecof", false);
        sector.getPlayerFaction().addKnownWeapon("ctb_lgmissile", false);
        fleet.getCargo().addCommodity("metals", 100f);
        fleet.getCargo().addCommodity("rare_metals", 100f);
        InteractionDialogAPI dialog = sector.getCampaignUI().getCurrentInteractionDialog();
        // Option ids are plain strings: "toggle:" plus the combat product id switches that product
        // on before "produce" opens the picker.
        dialog.getPlugin().optionSelected(null, "toggle:" + CTBMotherProductCenter.combatProduct);
        dialog.getPlugin().optionSelected(null, "produce");
        CustomProductionPickerDelegate picker = dialog.getCustomProductionPickerDelegate();
        assertTrue(picker.getAvailableShipHulls().contains("ctb_gaecof"));
        assertTrue(picker.getAvailableWeapons().contains("ctb_lgmissile"));
        FactionProductionAPI order = new FactionProductionAPI();
        order.addItem(FactionProductionAPI.ProductionItemType.SHIP, "ctb_gaecof", 1);
        order.addItem(FactionProductionAPI.ProductionItemType.WEAPON, "ctb_lgmissile", 1);
        picker.notifyProductionSelected(order);
        // Leaving closes the dialog; delivery is only checked ten days later.
        dialog.getPlugin().optionSelected(null, "leave");
        days(10);
        // The ship arrives as its bare hull variant, ctb_gaecof_Hull.
        assertTrue(fleet.getFleetData().getMembersListCopy().stream().anyMatch(m -> m.getVariant().getHullVariantId().equals("ctb_gaecof_Hull")));
        assertEquals(1, fleet.getCargo().getNumWeapons("ctb_lgmissile"));
        // the missile's 1000 base value: 400 of metals at 30, 400 of rare metals at 200, 200 of supplies at 100
        assertEquals(100f - 14f, fleet.getCargo().getCommodityQuantity("metals"));
        assertEquals(100f - 2f, fleet.getCargo().getCommodityQuantity("rare_metals"));
        assertEquals(500f - 2f, fleet.getCargo().getCommodityQuantity("supplies")); // the start's 500
    }

    @Test
    void barMissionHegemonyLineSendsTheRemnantFleetWithTheMissionsShipToTheDerelictAndItsRewardJoinsThePlayersFleet() throws Exception {
        sector = host.TestHost.missionAt("CTB_Mission_Stage2_Heg");
        // a player's fleet always has its flagship
        sector.getPlayerFleet().getFleetData().setFlagship(sector.getPlayerFleet().getFleetData().addFleetMember("ctb_icewalker_standard"));
        // After this bar visit the mission's reward ship, with a name set, must already be in the
        // player's fleet.
        host.HostExample.visitBar(sector, sector.getEconomy().getMarket("host_market"), 60);
        assertTrue(sector.getPlayerFleet().getFleetData().getMembersListCopy().stream().anyMatch(m -> m.getHullId().equals("ctb_cavalry_heg") && m.getShipName() != null));
        CampaignFleetAPI fleet = null;
        for (SectorEntityToken e : CTBModPlugin.getStrangePlanet().getStarSystem().getAllEntities())
            if (e instanceof CampaignFleetAPI && e.getMemoryWithoutUpdate().getBoolean("$CTB_Target_FleetHeg")) fleet = (CampaignFleetAPI) e;
        assertEquals("remnant", fleet.getFaction().getId());
        // the remnants' ships, and the mission's ship marked flagship
        assertTrue(fleet.getFleetData().getMembersListCopy().stream().anyMatch(m -> !m.getHullId().startsWith("ctb_")));
        assertTrue(fleet.getFleetData().getMembersListCopy().stream().anyMatch(m -> m.isFlagship() && m.getVariant().getHullVariantId().equals("ctb_bexhed_auto_Release")));
    }

    @Test
    void blueHouseOfTheRefiningStationGrowsDayByDayThenRunsOnMachineryAndOre() throws Exception {
        sector = host.TestHost.pastTheBarMission();
        MarketAPI market = sector.getEconomy().getMarket("ctb_RefiningStation_ctb_trader_market");
        // growing at size 4 (1 + 7% a day from 10 to 1000, 56 days and one more): only 1 ore
        days(40);
        assertEquals(List.of("ore 1.0"), market.getIndustry("ctb_bluehouse").getAllDemand().stream()
                .map(q -> q.getCommodityId() + " " + q.getQuantity().getModifiedValue()).toList());
        // Sixty days in all is past the growth, so heavy machinery is now demanded at 1.
        days(20);
        assertEquals(1f, market.getIndustry("ctb_bluehouse").getDemand("heavy_machinery").getQuantity().getModifiedValue());
    }

    @Test
    void theSystemsStationsAndHighCommandGetTheirBetaCores() throws Exception {
        sector = host.TestHost.modSystem();
        MarketAPI market = sector.getEconomy().getMarket("ctb_sys_planet2_Market");
        // Both the level-3 station and the high command must carry a beta core as soon as the
        // system exists, with no days advanced.
        assertEquals("beta_core", market.getIndustry("ctb_station_lv3").getAICoreId());
        assertEquals("beta_core", market.getIndustry("highcommand").getAICoreId());
        // and each planet asked at radius -1 takes its type's size
        PlanetAPI planet = (PlanetAPI) market.getPrimaryEntity();
        // The radius is checked against a range because it follows the planet type's size.
        assertTrue(planet.getRadius() >= 120f && planet.getRadius() <= 200f, "radius " + planet.getRadius());
    }

    @Test
    void aMarketBuiltWithoutOverrideTakesAnOreItLacksButKeepsTheOneItHas() throws Exception {
        sector = host.TestHost.modSystem();
        // Picks the first non-star planet of the mod's system that has no market, so addMarket
        // builds a fresh one.
        PlanetAPI planet = sector.getStarSystem(CTBModPlugin.CTB_SYSTEM_NAME).getPlanets().stream().filter(p -> p.getMarket() == null && !p.isStar()).findFirst().orElseThrow();
        // as a system file's market: conditions cleared, overrideMarketCondition left at false
        MarketAPI market = CTBSystemGenerator.addMarket("ctb_trader", planet, null, "x", 3, List.of("ore_rich", "ore_moderate"),
                null, null, "x_market", null, null, true, false, false);
        // Of the two ore conditions passed in, ore_rich ends up on the market and ore_moderate
        // does not.
        assertTrue(market.hasCondition("ore_rich"));
        assertFalse(market.hasCondition("ore_moderate"));
    }
}
