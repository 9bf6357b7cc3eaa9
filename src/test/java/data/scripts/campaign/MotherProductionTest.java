package data.scripts.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate;
import com.fs.starfarer.api.campaign.FactionProductionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.hullmods.CTBMotherProductCenter;
import data.scripts.weapons.CTBMotherRemnantSummoner;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MotherProductionTest {
    SectorAPI sector;
    CampaignFleetAPI fleet;

    void days(int n) {
        for (int i = 0; i < n; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY);
    }

    /** A new game with a ctb_mother carrying the product center in the player's fleet. */
    FleetMemberAPI mother() throws Exception {
        sector = host.TestHost.campaign();
        fleet = sector.getPlayerFleet();
        return fleet.getFleetData().addFleetMember("ctb_mother_Starting");
    }

    /** The production dialog the ability opened, with an order of one ctb_hydra placed through its picker. */
    InteractionDialogAPI orderHydra() {
        sector.getCharacterData().addAbility("ctb_mother_product_manager");
        AbilityPlugin ability = fleet.getAbility("ctb_mother_product_manager");
        assertTrue(ability.isUsable());
        ability.activate();
        InteractionDialogAPI dialog = sector.getCampaignUI().getCurrentInteractionDialog();
        // the only product center ship is picked at once: its page offers production
        dialog.getPlugin().optionSelected(null, "toggle:" + CTBMotherProductCenter.combatProduct);
        dialog.getPlugin().optionSelected(null, "produce");
        CustomProductionPickerDelegate picker = dialog.getCustomProductionPickerDelegate();
        assertTrue(picker.getAvailableWeapons().contains("ctb_hydra")); // modSettings.json's recipe, no blueprint needed
        FactionProductionAPI order = new FactionProductionAPI();
        order.addItem(FactionProductionAPI.ProductionItemType.WEAPON, "ctb_hydra", 1);
        picker.notifyProductionSelected(order);
        dialog.getPlugin().optionSelected(null, "leave");
        return dialog;
    }

    @Test
    void productCenterRefinesOreDayByDayAndItsShipCarriesTheStructuresCrew() throws Exception {
        FleetMemberAPI member = mother();
        days(1); // the hull mod gives the ship its manager as the campaign advances
        CTBMotherProductCenter.productManager manager = CTBMotherProductCenter.getManager(member, false);
        manager.setStorage("ore", 40f, true);
        manager.setStorage("volatiles", 5f, true);
        manager.toggleStructure(CTBMotherProductCenter.refinery, true);
        days(1); // two batches of 16 ore and 1 volatiles start
        assertEquals(8f, manager.getStorage("ore", false));
        assertEquals(3f, manager.getStorage("volatiles", false));
        assertEquals(0f, manager.getStorage("metals", false));
        days(1); // they come out as metals a day later; 8 ore are too few for another batch
        assertEquals(32f, manager.getStorage("metals", false));
        assertEquals(8f, manager.getStorage("ore", false));

        CombatEngineAPI engine = host.TestHost.combat();
        ShipAPI ship = engine.getFleetManager(0).spawnFleetMember(member, new Vector2f(), 0f, 0f);
        // the refinery's 200 crew, and system type 0's lower zero-flux level
        assertEquals(200f, ship.getMutableStats().getMinCrewMod().computeEffective(0f));
        assertEquals(-0.2f, ship.getMutableStats().getZeroFluxMinimumFluxLevel().getModifiedValue(), 1e-6f);
    }

    @Test
    void aDayShortOfMaterialsPassesWithoutProgress() throws Exception {
        mother();
        orderHydra();
        days(3); // no metals anywhere: three days pass with nothing built or used
        fleet.getCargo().addCommodity("metals", 10f);
        days(2);
        assertEquals(0, fleet.getCargo().getNumWeapons("ctb_hydra"));
        days(1);
        assertEquals(1, fleet.getCargo().getNumWeapons("ctb_hydra"));
    }

    @Test
    void systemTypePickedInTheDialogDecidesTheShipsSystemAndCarrierBonus() throws Exception {
        FleetMemberAPI member = mother();
        days(1);
        sector.getCharacterData().addAbility("ctb_mother_product_manager");
        fleet.getAbility("ctb_mother_product_manager").activate();
        sector.getCampaignUI().getCurrentInteractionDialog().getPlugin().optionSelected(null, "type:2");
        CombatEngineAPI engine = host.TestHost.combat();
        ShipAPI ship = engine.getFleetManager(0).spawnFleetMember(member, new Vector2f(), 0f, 0f);
        assertNull(ship.getSystem());
        assertEquals(ship.getHullSpec().getFighterBays() + 4f, ship.getMutableStats().getNumFighterBays().getModifiedValue());
        assertEquals(0f, ship.getMutableStats().getZeroFluxMinimumFluxLevel().getModifiedValue());
    }

    /** Frames until the summoner launches a ship (or 10 seconds pass); the launched ship or null. */
    ShipAPI launch(CombatEngineAPI engine) {
        int n = engine.getShips().size();
        for (int frame = 0; frame < 600 && engine.getShips().size() == n; frame++) engine.advance(1f / 60f);
        return engine.getShips().size() == n ? null : engine.getShips().get(n);
    }

    @Test
    void summonerBuildsAShipInBattleSkippingTheBuildWithItsBoost() throws Exception {
        CombatEngineAPI engine = host.TestHost.combat();
        ShipAPI mother = host.TestHost.ship(engine, "ctb_mother_auto_Standard");
        ShipAPI built = launch(engine);
        assertNotNull(built);
        assertSame(mother, built.getCustomData().get("CTBSourceShip"));
        assertTrue(host.TestHost.shipNames("remnant").contains(built.getName()), built.getName());
        assertEquals(CollisionClass.FIGHTER, built.getCollisionClass()); // until it is 200 away from the mother
        // the boost skipped all but the last second of the build time (its hull's, 10 more with an AI core)
        float time = Map.of("ctb_gaecof", 25f, "ctb_gaecof2", 25f, "ctb_bexhed", 50f, "ctb_bexhed2", 50f, "ctb_aecaps", 30f)
                .get(built.getHullSpec().getBaseHullId());
        CTBMotherRemnantSummoner.buildingData data = (CTBMotherRemnantSummoner.buildingData) mother.getCustomData().get("CTBMotherRemnantSummonerData");
        float skipped = 600f - data.getBoost() + 1f;
        assertTrue(skipped == time || skipped == time + 10f, "skipped " + skipped + " of " + time);
    }

    @Test
    void aFinishedShipWaitsWhileTheSideIsFullAndBanksBoost() throws Exception {
        CombatEngineAPI engine = host.TestHost.combat();
        ShipAPI mother = host.TestHost.ship(engine, "ctb_mother_auto_Standard");
        for (int i = 0; i < 7; i++) host.TestHost.ship(engine, "ctb_ember_Standard"); // eight capitals: 320 of the battle's 300 points
        assertNull(launch(engine));
        CTBMotherRemnantSummoner.buildingData data = (CTBMotherRemnantSummoner.buildingData) mother.getCustomData().get("CTBMotherRemnantSummonerData");
        float before = data.getBoost();
        for (int frame = 0; frame < 60; frame++) engine.advance(1f / 60f);
        assertEquals(before + 1f, data.getBoost(), 1e-3f);
    }
}
