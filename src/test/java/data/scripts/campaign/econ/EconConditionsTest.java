package data.scripts.campaign.econ;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.ids.Stats;

import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's market conditions and its supply submarket, run by their markets on the economy's frames and daily ticks. */
class EconConditionsTest {
    SectorAPI sector;

    void days(float n) {
        for (int i = 0; i < n * 10; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 10f);
    }

    /** The host's market with the conditions added. */
    MarketAPI hostMarket(String... conditions) throws Exception {
        sector = host.TestHost.campaign();
        MarketAPI market = sector.getEconomy().getMarket("host_market");
        for (String c : conditions) market.addCondition(c);
        return market;
    }

    /** The strange planet the new game picked (it carries ctb_ore_growth), its condition market with the conditions added. */
    MarketAPI strangePlanet(String... conditions) throws Exception {
        sector = host.TestHost.campaign();
        MarketAPI market = CTBModPlugin.getStrangePlanet().getMarket();
        assertInstanceOf(CTBOreGrowth.class, market.getCondition("ctb_ore_growth").getPlugin());
        for (String c : conditions) market.addCondition(c);
        return market;
    }

    float groundDefenses(MarketAPI market) {
        return market.getStats().getDynamic().getMod(Stats.GROUND_DEFENSES_MOD).computeEffective(10f);
    }

    @Test
    void militaryConditionOfTheFleetStationMakesItsMilitaryBaseDemandCrystalAndAmmoAndRaisesGroundDefenses() throws Exception {
        BaseModPlugin plugin = host.HostExample.loadMod(new File("."));
        CTBModPlugin.genSystemInsteadMission = true;
        sector = host.HostExample.newGame(plugin);
        days(2);
        MarketAPI market = sector.getEconomy().getMarket("ctb_FleetStation_ctb_trader_market");
        assertInstanceOf(CTBMillitary.class, market.getCondition("ctb_millitary").getPlugin());
        // size 4 with a military base: 4 - 3 + 2
        assertEquals(3f, market.getIndustry("militarybase").getDemand("ctb_red_crystal").getQuantity().getModifiedValue());
        assertEquals(3f, market.getIndustry("militarybase").getDemand("ctb_erosion_ammo").getQuantity().getModifiedValue());
        assertEquals(3f, market.getCommodityData("ctb_erosion_ammo").getDemand().getDemand().getModifiedValue());
        assertEquals(15f, groundDefenses(market));
        // nothing in the economy makes ammo, so the whole demand is short: (3 - 3) * 12 for the traders
        assertEquals(0, CjyToolClass.getCombatItemData().get("ctb_traderctb_erosion_ammo").get());
    }

    @Test
    void militaryConditionPutsTheDemandOnThePatrolHQBeforeTheHighCommand() throws Exception {
        MarketAPI market = hostMarket("ctb_millitary");
        market.addIndustry("highcommand");
        market.addIndustry("patrolhq");
        days(1);
        // size 5 with a patrol HQ: 5 - 3 + 1
        assertEquals(3f, market.getIndustry("patrolhq").getDemand("ctb_red_crystal").getQuantity().getModifiedValue());
        assertTrue(market.getIndustry("highcommand").getAllDemand().isEmpty());
        assertEquals(15f, groundDefenses(market));
    }

    @Test
    void oreGrowthLowersThenRaisesTheHazardAndGrowsTheModsOreConditions() throws Exception {
        MarketAPI market = strangePlanet("hot", "ore_ultrarich", "rare_ore_ultrarich", "volatiles_plentiful");
        // growth 10, a day 1.6% more (0.0005 + 0.0025 + 0.0025 + 0.002, floored at 0.01, hot 1.6x):
        // past 20 on day 45 (stage 1), past 250 on day 203 (stage 2, hazard -25%); nobody lives
        // there, so the hazard shows once its conditions are reapplied, as when the planet is viewed
        days(210);
        market.reapplyConditions();
        assertEquals(0.75f, market.getHazardValue(), 1e-6f);
        days(70);
        market.reapplyConditions();
        // stage 2 turned volatiles plentiful to abundant; purple then blue passed 1000 (level 1 each),
        // and at level 1 stage 3 sets the hazard to +25%
        assertEquals(1.25f, market.getHazardValue(), 1e-6f);
        List<String> conditions = market.getConditions().stream().map(c -> c.getId()).toList();
        assertEquals(List.of("ctb_ore_growth", "hot", "ore_ultrarich", "rare_ore_ultrarich", "volatiles_abundant", "ctb_rare_ore_sparse", "ctb_ore_sparse"), conditions);
    }

    @Test
    void oreGrowthOnADarkPlanetFallsBelowZeroAndStopsForGood() throws Exception {
        MarketAPI market = strangePlanet("dark");
        MemoryAPI memory = sector.getMemoryWithoutUpdate();
        days(3);
        // 10 + 0.1 - 10, then 0.1 + 0.001 - 10: below zero at level 0 on day 2
        assertTrue(memory.getBoolean("$CTBPlanetGrowthOverhost_planet2"));
        assertEquals(-1, memory.getInt("$CTBPlanetBlueLevelhost_planet2"));
        float growth = memory.getFloat("$CTBPlanetBlueGrowthhost_planet2");
        days(30);
        assertEquals(growth, memory.getFloat("$CTBPlanetBlueGrowthhost_planet2"));
        assertEquals(1f, market.getHazardValue());
        assertEquals(2, market.getConditions().size());
    }

    @Test
    void supplySubmarketHandsWhatIsLeftThereToThePlayersRationsOnTheNextFrame() throws Exception {
        MarketAPI market = hostMarket();
        market.addSubmarket("ctb_supply_market");
        CargoAPI cargo = market.getSubmarket("ctb_supply_market").getCargo();
        cargo.addCommodity("ctb_erosion_ammo", 5f);
        cargo.addCommodity("ctb_red_crystal", 2.7f);
        sector.advance(0.1f);
        assertTrue(cargo.getStacksCopy().isEmpty());
        assertEquals(Map.of("ctb_erosion_ammo", 5, "ctb_red_crystal", 2), CjyToolClass.getPlayerDisposableCombatItem());
    }
}
