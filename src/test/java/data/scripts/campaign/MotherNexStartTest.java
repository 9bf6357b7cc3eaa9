/*
 * Starts Nexerelin games with the mod and checks two ways in: picking the traders' faction, and
 * the mod's custom start with the mother ship. The first test sets the faction in Nexerelin's
 * static store before the campaign is built, and restores the player faction afterwards because
 * that store outlives the test. The second checks where the player lands, the fleet, the cargo,
 * the ability bar and the mother's production storage.
 */
package data.scripts.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.rulecmd.Nex_IsBaseOfficial;

import data.hullmods.CTBMotherProductCenter;
import data.scripts.campaign.bar.events.CTBBarShopEvent;

import exerelin.campaign.MiningHelperLegacy;
import exerelin.campaign.PlayerFactionStore;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MotherNexStartTest {
    @Test
    void nexStartInTheTradersFactionBefriendsThemAndStartsTheMission() throws Exception {
        PlayerFactionStore.setPlayerFactionIdNGC("ctb_trader"); // picked in Nexerelin's new game dialog
        try {
            // The campaign reads the faction picked above, so it has to be built after the store
            // is set.
            SectorAPI sector = host.TestHost.campaign("nexerelin");
            // Loading with Nexerelin also adds the mod's admin post and rare ore to Nexerelin's
            // lists.
            assertTrue(Nex_IsBaseOfficial.ADMIN_POSTS.contains("ctb_alpha_post"));
            assertTrue(MiningHelperLegacy.OUTPUT_COMMODITIES.contains("ctb_rare_ore"));
            // no ctb_trader market in the host's sector: the mission is not skipped, so the package comes
            assertEquals(1f, sector.getPlayerFleet().getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("ctb_package", null)));
            assertTrue(sector.getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart"));
            // The relationship is a float, so 0.2 is checked within 1e-6.
            assertEquals(0.2f, sector.getFaction("ctb_trader").getRelToPlayer().getRel(), 1e-6f);
            // Greda at 0.3 opens the shop's second level
            assertEquals(1, CTBBarShopEvent.getShopLevel());
            assertTrue(sector.getPlayerFaction().knowsHullMod("CTBAPCBCHullMod"));
        } finally {
            // Restored even when an assertion fails, so later tests start as the player's own
            // faction.
            PlayerFactionStore.setPlayerFactionIdNGC(Factions.PLAYER);
        }
    }

    @Test
    void customStartPlacesThePlayerAtItsSystemWithTheMotherStockedAndItsCrew() throws Exception {
        // the player picks the mod's custom start in Nexerelin's new game dialog, and there raises its 80000 credits
        SectorAPI sector = host.TestHost.motherStart("ctb_credits=250000", "ctb_update_start_credits");
        CampaignFleetAPI fleet = sector.getPlayerFleet();
        // The credits are the raised 250000, not the start's 80000.
        assertEquals(250000f, fleet.getCargo().getCredits().get());
        // the only unpopulated system 15 light years out: its last body
        assertEquals("host_star3c", sector.getMemoryWithoutUpdate().get("$nex_startLocation"));
        assertEquals("host_system3", fleet.getStarSystem().getBaseName());
        // Exactly two ships with the mother first, so get(0) below is the mother.
        assertEquals(List.of("ctb_mother", "nebula"), fleet.getFleetData().getMembersListCopy().stream().map(FleetMemberAPI::getHullId).toList());
        // Every ship name must come from the player faction's name list.
        assertTrue(host.TestHost.shipNames("player").containsAll(fleet.getFleetData().getMembersListCopy().stream().map(FleetMemberAPI::getShipName).toList()));
        assertEquals(600, fleet.getCargo().getCrew()); // the mother's max crew
        assertEquals(500f, fleet.getCargo().getCommodityQuantity("fuel")); // half of the nebula's 1000
        assertEquals("ctb_mother_product_manager", sector.getUIData().getAbilitySlotsAPI().getCurrSlotsCopy().get(0).getAbilityId());
        FleetMemberAPI mother = fleet.getFleetData().getMembersListCopy().get(0);
        // The mother's production manager holds the storage and auto-collect settings that the
        // start fills.
        CTBMotherProductCenter.productManager manager = CTBMotherProductCenter.getManager(mother, false);
        assertEquals(1000f, manager.getStorage("ore", false));
        assertTrue(manager.getAutoCollect("volatiles"));
        assertTrue(mother.getVariant().hasHullMod("surveying_equipment"));
        // The start leaves an interaction dialog open.
        assertNotNull(sector.getCampaignUI().getCurrentInteractionDialog());
    }
}
