package data.scripts.campaign.econ;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.ids.Stats;

import org.junit.jupiter.api.Test;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's market conditions, run by their markets on the economy's frames and daily ticks. */
class EconConditionsTest {
    SectorAPI sector;

    void days(float n) {
        host.TestHost.days(sector, n);
    }

    float groundDefenses(MarketAPI market) {
        return market.getStats().getDynamic().getMod(Stats.GROUND_DEFENSES_MOD).computeEffective(10f);
    }

    @Test
    void militaryConditionOfTheFleetStationMakesItsMilitaryBaseDemandCrystalAndAmmoAndRaisesGroundDefenses() throws Exception {
        sector = host.TestHost.modSystem();
        days(1);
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
    void oreGrowthOnTheStrangePlanetLowersThenRaisesTheHazardAndGrowsTheModsOre() throws Exception {
        sector = host.TestHost.campaign();
        MarketAPI market = CTBModPlugin.getStrangePlanet().getMarket();
        assertInstanceOf(CTBOreGrowth.class, market.getCondition("ctb_ore_growth").getPlugin());
        // a barren planet with no other condition: growth 10, 1% more a day (the floor of 0.01),
        // past 20 on day 70 (stage 1), past 250 on day 324 (stage 2, hazard -25%); nobody lives
        // there, so the hazard shows once its conditions are reapplied, as when the planet is viewed
        days(330);
        market.reapplyConditions();
        assertEquals(0.75f, market.getHazardValue(), 1e-6f);
        // past 1000 on day 463: blue ore level 1, and at level 1 stage 3 sets the hazard to +25%
        days(140);
        market.reapplyConditions();
        assertEquals(1.25f, market.getHazardValue(), 1e-6f);
        assertEquals(List.of("ctb_ore_growth", "ctb_ore_sparse"), market.getConditions().stream().map(c -> c.getId()).toList());
    }
}
