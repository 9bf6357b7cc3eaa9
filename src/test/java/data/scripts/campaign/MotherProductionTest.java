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

    /** The mother the custom start gives, with the production dialog it opened. */
    FleetMemberAPI mother() throws Exception {
        sector = host.TestHost.motherStart();
        fleet = sector.getPlayerFleet();
        return fleet.getFleetData().getMembersListCopy().get(0);
    }

    void pick(String option) {
        host.TestHost.pick(sector.getCampaignUI().getCurrentInteractionDialog(), option);
    }

    /** The production dialog the ability opened after the start's was left, with an order of one ctb_hydra placed through its picker. */
    InteractionDialogAPI orderHydra() {
        pick("leave");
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
        CTBMotherProductCenter.productManager manager = CTBMotherProductCenter.getManager(member, false);
        pick("toggle:" + CTBMotherProductCenter.refinery);
        days(1); // of the start's 1000 ore and 500 volatiles, two batches of 16 and 1 start (and eight of rare ore, with 1 each)
        assertEquals(968f, manager.getStorage("ore", false));
        assertEquals(490f, manager.getStorage("volatiles", false));
        assertEquals(0f, manager.getStorage("metals", false));
        days(1); // they come out as metals a day later, as two more start
        assertEquals(32f, manager.getStorage("metals", false));
        assertEquals(936f, manager.getStorage("ore", false));
        days(31); // 8 ore are too few for another batch: 62 batches' metals
        assertEquals(992f, manager.getStorage("metals", false));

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
        days(3); // the start gives no metals: three days pass with nothing built or used
        fleet.getCargo().addCommodity("metals", 10f);
        days(2);
        assertEquals(0, fleet.getCargo().getNumWeapons("ctb_hydra"));
        days(1);
        assertEquals(1, fleet.getCargo().getNumWeapons("ctb_hydra"));
    }

    @Test
    void anOrderPaidPartlyFromCargoEmptiesTheStoredPart() throws Exception {
        FleetMemberAPI member = mother();
        CTBMotherProductCenter.productManager manager = CTBMotherProductCenter.getManager(member, false);
        manager.setStorage("metals", 3f, false);
        fleet.getCargo().addCommodity("metals", 7f);
        orderHydra();
        days(3); // 5 metals a day: the stored 3 and 2 from cargo, then 5 from cargo
        assertEquals(1, fleet.getCargo().getNumWeapons("ctb_hydra"));
        assertEquals(0f, manager.getStorage("metals", false));
        assertEquals(0f, fleet.getCargo().getCommodityQuantity("metals"));
    }

    @Test
    void systemTypePickedInTheDialogDecidesTheShipsSystemAndCarrierBonus() throws Exception {
        FleetMemberAPI member = mother();
        pick("type:2");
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
