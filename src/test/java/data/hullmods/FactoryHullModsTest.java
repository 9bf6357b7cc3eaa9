package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** The campaign hull mods: what the player fleet's members make and use as the sector advances. */
class FactoryHullModsTest {
    SectorAPI sector;
    CargoAPI cargo;

    @BeforeEach
    void start() throws Exception {
        sector = host.TestHost.campaign();
        cargo = sector.getPlayerFleet().getCargo();
    }

    FleetMemberAPI join(String variantId, Consumer<ShipVariantAPI> change) {
        FleetMemberAPI m = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        change.accept(m.getVariant());
        sector.getPlayerFleet().getFleetData().addFleetMember(m);
        return m;
    }

    FleetMemberAPI join(String variantId) {
        return join(variantId, v -> {});
    }

    /** Whole days, in eighths of a day. */
    void days(int n) {
        for (int i = 0; i < n * 8; i++) sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 8f);
    }

    void load(Object... idAndQuantity) {
        for (int i = 0; i < idAndQuantity.length; i += 2) cargo.addCommodity((String) idAndQuantity[i], ((Number) idAndQuantity[i + 1]).floatValue());
    }

    float q(String id) {
        return cargo.getCommodityQuantity(id);
    }

    @Test
    void supplyFactoryLoadsAMachineADayAndTurnsBatchesIntoSupplies() {
        join("ctb_queenbee_supply");
        load("heavy_machinery", 20, "metals", 70, "volatiles", 10, "organics", 10, "food", 10);
        days(3);
        // day 1 loads a machine; day 2 buys one batch (7 metals, 1 each of the rest) for 10 material;
        // day 3 makes 2 supplies at 2 machines
        assertEquals(2f, q("supplies"));
        assertEquals(63f, q("metals"));
        assertEquals(9f, q("food"));
        assertEquals(17f, q("heavy_machinery"));
    }

    @Test
    void oreRefineryLoadsAFullSetOfMachinesAndRefinesOreIntoMetals() {
        join("ctb_queenbee_ore");
        load("heavy_machinery", 11, "ore", 20, "volatiles", 5);
        days(4);
        // a cruiser loads 10 at once; 16 then 4 ore (one volatiles each) refine 10 a day,
        // but 10 metals wear 0.01 machines, so day 4 refines 9.99: 9 whole metals
        assertEquals(1f, q("heavy_machinery"));
        assertEquals(19f, q("metals"));
        assertEquals(0f, q("ore"));
        assertEquals(3f, q("volatiles"));
    }

    @Test
    void erosionAndFuelFactoriesShareTheHoldsCrystal() {
        join("ctb_queenbee_erosion");
        load("heavy_machinery", 20, "ctb_red_crystal", 50, "volatiles", 10, "metals", 10, "organics", 10, "rare_metals", 10);
        days(4);
        // fuel: 20 on day 3, 24 on day 4 (a crystal and a volatiles buy 20); erosion: 0.25 more a machine a day
        assertEquals(44f, q("fuel"));
        assertEquals(1f, q("ctb_erosion_ammo"));
        assertEquals(50f - 7f - 4f, q("ctb_red_crystal"));
        assertEquals(6f, q("volatiles"));
    }

    @Test
    void backupFactoryProducesTheSameAndMirrorsItsMachinesInFleetMemory() {
        FleetMemberAPI m = join("ctb_queenbee_supply", v -> {
            v.removeMod("CTBSupplyFactory");
            v.addMod("CTBSupplyFactoryBackup");
        });
        load("heavy_machinery", 20, "metals", 70, "volatiles", 10, "organics", 10, "food", 10);
        days(3);
        assertEquals(2f, q("supplies"));
        Map<?, ?> machines = (Map<?, ?>) sector.getPlayerFleet().getMemoryWithoutUpdate().get("$CTBSupplyFactoryBackupSFacHM_Num");
        assertEquals(3f - 0.02f, (Float) machines.get(m), 1e-4); // 2 supplies wear 0.02 machines
    }

    @Test
    void backupFuelLineBuysOnlyThePairsTheHoldHas() {
        join("ctb_queenbee_erosion", v -> {
            v.removeMod("CTBSupplyFactory");
            v.addMod("CTBSupplyFactoryBackup");
        });
        load("heavy_machinery", 20);
        days(2);
        load("ctb_red_crystal", 1, "volatiles", 1);
        days(3);
        // at 2 machines (24 a day) one crystal and one volatiles buy 20 fuel, not 40
        assertEquals(20f, q("fuel"));
    }

    @Test
    void supplyDroneUnitRepairsOtherHullsAndItsQueenbeeKeepsItsCR() {
        FleetMemberAPI bee = join("ctb_queenbee_standard");
        FleetMemberAPI hurt = join("ctb_tundrawalker_standard");
        load("crew", 200); // the unit works only while the fleet has its crew
        bee.getRepairTracker().setCR(0.7f);
        // the unit's first frame registers its timer twice (CTBObjRunner adds runners a frame late)
        // and keeps the second, so it starts on the next frame
        sector.advance(CampaignClockAPI.SECONDS_PER_GAME_DAY / 8f);
        hurt.getStatus().setHullFraction(0.5f);
        days(1);
        // one launcher, four ticks a day, a cruiser gets 0.04 * 0.25 a tick
        assertEquals(0.54f, hurt.getStatus().getHullFraction(), 1e-4);
        assertEquals(0.7f, bee.getRepairTracker().getCR(), 1e-6);
        // once whole, the unit raises CR instead: 0.04 * 0.1 a tick
        hurt.getStatus().setHullFraction(1f);
        days(1);
        assertEquals(0.016f, hurt.getRepairTracker().getCR(), 1e-4);
    }

    @Test
    void suicideHullModStoresTheBulkiestExplosivesAndBlowsUpByThem() throws Exception {
        FleetMemberAPI m = join("ctb_apprentice_Standard", v -> v.addMod("CTBSuicideHullMod"));
        assertEquals(40f * 0.2f, m.getMinCrew(), 1e-4); // a destroyer's, less 80%
        load("volatiles", 5, "fuel", 3);
        days(1);
        // one unit each tenth of a day, volatiles first, never the last unit
        assertEquals(1f, q("volatiles"));
        assertEquals(1f, q("fuel"));
        ShipAPI ship = host.HostExample.startCombat().getFleetManager(0).spawnFleetMember(m, new Vector2f(), 0f, 0f);
        Global.getCombatEngine().advance(0.1f);
        // stored 4 volatiles and 2 fuel: size 44 of a destroyer's 120, power 1.8
        assertEquals(2.8f, ship.getMutableStats().getDynamic().getValue("explosion_damage_mult"), 1e-4);
        assertEquals(1f + 4f * 44f / 120f, ship.getMutableStats().getDynamic().getValue("explosion_radius_mult"), 1e-4);
        assertEquals(0.7f * 0.4f, ship.getMutableStats().getMaxCombatReadiness().getModifiedValue(), 1e-6);
    }

    @Test
    void factoriesStopWhenMothballedOrTheHoldIsFullAndHandMachinesBackWhenRemoved() {
        FleetMemberAPI mothballed = join("ctb_queenbee_supply");
        mothballed.getRepairTracker().setMothballed(true);
        load("heavy_machinery", 5);
        days(2);
        assertEquals(5f, q("heavy_machinery"));

        mothballed.getRepairTracker().setMothballed(false);
        load("metals", cargo.getMaxCapacity() - 5f - 10f);
        days(2);
        assertEquals(5f, q("heavy_machinery"));

        cargo.removeCommodity("metals", 100f);
        days(2);
        assertEquals(3f, q("heavy_machinery"));
        mothballed.getVariant().removeMod("CTBSupplyFactoryEnable");
        days(1);
        assertEquals(5f, q("heavy_machinery"), 1e-4);
    }

    @Test
    void erosionFactoryStopsAtTwoHundredAmmoAndFuelFactoryNearFullTanks() {
        join("ctb_queenbee_erosion");
        load("heavy_machinery", 10, "ctb_erosion_ammo", 200, "fuel", 190);
        days(2);
        assertEquals(10f, q("heavy_machinery"));
        cargo.removeCommodity("fuel", 1f);
        days(1);
        assertEquals(9f, q("heavy_machinery"));
    }

    @Test
    void factoryEnablesCostABurnUnlessSModdedAndExcludeEachOther() throws Exception {
        var engine = host.HostExample.startCombat();
        ShipAPI ship = host.TestHost.ship(engine, "ctb_queenbee_supply");
        assertEquals(8f, ship.getMutableStats().getMaxBurnLevel().getModifiedValue());
        assertEquals(200f, ship.getMutableStats().getMinCrewMod().computeEffective(0f));
        ShipAPI smod = host.TestHost.ship(engine, "ctb_queenbee_supply", v -> v.getSMods().add("CTBSupplyFactoryEnable"));
        assertEquals(9f, smod.getMutableStats().getMaxBurnLevel().getModifiedValue());

        var settings = Global.getSettings();
        assertFalse(settings.getHullModSpec("CTBOreRefEnable").getEffect().isApplicableToShip(ship));
        assertFalse(settings.getHullModSpec("CTBErosionFactoryEnable").getEffect().isApplicableToShip(ship));
        assertTrue(settings.getHullModSpec("CTBSupplyFactoryEnable").getEffect().isApplicableToShip(ship));
        ShipAPI plain = host.TestHost.ship(engine, "ctb_tundrawalker_standard");
        assertFalse(settings.getHullModSpec("CTBSupplyFactoryEnable").getEffect().isApplicableToShip(plain));
        // the fuel line needs the erosion line, and drops itself without it
        ShipAPI fuelOnly = host.TestHost.ship(engine, "ctb_queenbee_erosion", v -> v.removeMod("CTBErosionFactoryEnable"));
        assertFalse(fuelOnly.getVariant().hasHullMod("CTBFuelFactoryEnable"));
        assertEquals("CTBFuelFactoryEnable_01", settings.getHullModSpec("CTBFuelFactoryEnable").getEffect().getUnapplicableReason(fuelOnly));
    }
}
