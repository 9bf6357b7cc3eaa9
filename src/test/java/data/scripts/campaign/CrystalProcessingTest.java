/*
 * Checks the research station's crystal processing industry after one day of a game that has the
 * mod's system. It checks what the industry demands at market size 4, and how much fuel and ammo
 * it still supplies when its inputs fall short.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;



import static org.junit.jupiter.api.Assertions.*;

class CrystalProcessingTest {
    SectorAPI sector;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
    }

    /**
     * Steps the sector one game day per call instead of going through the host, so n whole days
     * advance in n equal steps.
     */
    void days(int n) {
        for (int i = 0; i < n; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY);
    }

    float quantity(MutableCommodityQuantity q) {
        return q.getQuantity().getModifiedValue();
    }

    @Test
    void crystalProcessingOfTheResearchStationDemandsByMarketSizeAndLosesOutputToTheWorstShortfall() throws Exception {
        // Replaces the campaign built in setup with one that has the mod's system.
        sector = host.TestHost.modSystem();
        days(1);
        MarketAPI market = sector.getEconomy().getMarket("ctb_ResearchStation_ctb_trader_market");
        Industry ind = market.getIndustry("ctb_cry_pro");
        // size 4: two or three less of each input
        assertEquals(2f, quantity(ind.getDemand("heavy_machinery")));
        assertEquals(1f, quantity(ind.getDemand("volatiles")));
        assertEquals(2f, quantity(ind.getDemand("metals")));
        assertEquals(1f, quantity(ind.getDemand("organics")));
        assertEquals(1f, quantity(ind.getDemand("rare_metals")));
        assertEquals(2f, quantity(ind.getDemand("ctb_red_crystal")));
        // no ore reaches the system's refineries, so no metals come in; nothing makes machinery
        // or crystal either: fuel 4 and ammo 2, each less the worst shortfall (2)
        assertEquals(0, market.getCommodityData("metals").getAvailable());
        assertEquals(2f, quantity(ind.getSupply("fuel")));
        // The same cut of 2 leaves fuel at 2 but takes ammo, which starts lower, all the way to 0.
        assertEquals(0f, quantity(ind.getSupply("ctb_erosion_ammo")));
    }
}
