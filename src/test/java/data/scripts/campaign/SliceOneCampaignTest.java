package data.scripts.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.impl.campaign.RuleBasedInteractionDialogPluginImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.scripts.campaign.customstart.CTBCustomStart;
import data.scripts.campaign.entity.CTBGreenHouseEntityPlugin;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SliceOneCampaignTest {
    SectorAPI sector;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
    }

    void days(int n) {
        for (int i = 0; i < n; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY);
    }

    float quantity(MutableCommodityQuantity q) {
        return q.getQuantity().getModifiedValue();
    }

    @Test
    void crystalProcessingDemandsByMarketSizeAndLosesOutputToTheWorstShortfall() {
        MarketAPI market = sector.getEconomy().getMarket("host_market");
        market.addIndustry("ctb_cry_pro");
        days(1);
        Industry ind = market.getIndustry("ctb_cry_pro");
        // size 5, and no market of the economy supplies any input
        assertEquals(3f, quantity(ind.getDemand("heavy_machinery")));
        assertEquals(2f, quantity(ind.getDemand("volatiles")));
        assertEquals(3f, quantity(ind.getDemand("metals")));
        assertEquals(2f, quantity(ind.getDemand("organics")));
        assertEquals(2f, quantity(ind.getDemand("rare_metals")));
        assertEquals(3f, quantity(ind.getDemand("ctb_red_crystal")));
        // fuel 5 and ammo 3, each less its worst input shortfall (3)
        assertEquals(2f, quantity(ind.getSupply("fuel")));
        assertEquals(0f, quantity(ind.getSupply("ctb_erosion_ammo")));
        assertEquals(2, market.getCommodityData("fuel").getAvailable());
    }

    @Test
    void greenhouseTurnsOreIntoCrystalAsItGrowsAndFacesTheStar() {
        StarSystemAPI system = sector.getStarSystem("host_system");
        SectorEntityToken entity = system.addCustomEntity("greenhouse", null, "ctb_greenhouse", "independent");
        entity.setCircularOrbit(system.getCenter(), 0f, 1000f, 100f);
        CTBGreenHouseEntityPlugin plant = (CTBGreenHouseEntityPlugin) entity.getCustomPlugin();
        plant.addOre(40000f);
        days(56);
        assertEquals(0f, plant.getBlueStorage());
        // growth passes 0.6 on day 57: ore turns blue; blue passes 16000 on day 69: blue turns purple from day 70
        days(14);
        assertEquals(16150.92f, plant.getBlueStorage(), 0.01f);
        assertEquals(156.64f, plant.getPurpleStorage(), 0.01f);
    }

    @Test
    void updateCreditsOptionSetsTheStartingCreditsFromTheSelector() {
        RuleBasedInteractionDialogPluginImpl plugin = new RuleBasedInteractionDialogPluginImpl();
        InteractionDialogAPI dialog = new InteractionDialogAPI(plugin, null);
        CharacterCreationData data = new CharacterCreationData();
        plugin.getMemoryMap().get("local").set("$characterData", data);
        // the player picks the mod's custom start in Nexerelin's new game dialog: 80000 to begin with
        new CTBCustomStart().execute(dialog, plugin.getMemoryMap());
        assertEquals(80000f, data.getStartingCargo().getCredits().get());
        dialog.getOptionPanel().setSelectorValue("ctb_credits", 250000f);
        assertTrue(dialog.getOptionPanel().getOptions().containsKey("ctb_update_start_credits"));
        dialog.getPlugin().optionSelected(dialog.getOptionPanel().getOptions().get("ctb_update_start_credits"), "ctb_update_start_credits");
        assertEquals(250000f, data.getStartingCargo().getCredits().get());
        List<String> lines = dialog.getTextPanel().getParagraphs();
        assertEquals("ctb_credits: 250000", lines.get(lines.size() - 1));
    }
}
