package data.scripts.ships;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI.DroneOrders;
import com.fs.starfarer.api.combat.ShipAPI;

import com.fs.starfarer.api.Global;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.ships.ai.CTBDoNothingShipAI;
import data.scripts.ships.ai.CTBRepairSysDroneAI;
import data.shipsystems.scripts.CTBModuleAmmoReloaderSys;
import data.shipsystems.scripts.CTBSucideDroneSystem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static host.TestHost.module;
import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

class ShipSystemsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        // the systems' status texts come from the campaign's text manager
        host.TestHost.campaign();
        engine = HostExample.startCombat();
    }

    /** An enemy straight ahead of a fresh ship at the origin (side 0 faces up). */
    ShipAPI enemy(String variant, float y) {
        return HostExample.spawn(engine, variant, 1, new Vector2f(0f, y));
    }

    @Test
    void dashAIBurnsTowardATargetAheadAndTheBurnDriveSpeedsTheShip() {
        ShipAPI ship = ship(engine, "ctb_dash_standard");
        // its guns knocked out, so it only stands there
        enemy("ctb_tundrawalker_standard", 600f).getAllWeapons().forEach(w -> w.disable(true));
        run(0.5f);
        // the cruiser's edge 430 ahead: 0.93 for the distance + 0.2 (no guns) - 0.5 (a bigger hull)
        // + 0.25 (a heavier ship) - 0.5 (one cruiser in front) > 0
        assertTrue(ship.getSystem().isActive());
        assertEquals(100f + 300f, ship.getMaxSpeed(), 0.01f);
        assertEquals(0.5f, ship.getMutableStats().getHullDamageTakenMult().getModifiedValue(), 1e-4);
        run(1.5f);
        assertFalse(ship.getSystem().isActive());
        assertEquals(100f, ship.getMaxSpeed(), 0.01f);
        assertEquals(1f, ship.getMutableStats().getHullDamageTakenMult().getModifiedValue(), 1e-4);
    }

    @Test
    void emptyAmmoBoxMakesTheReloadAIChargeTheSystemWhichThenCastsTheBoxOff() {
        ShipAPI ship = ship(engine, "ctb_icewalker_standard");
        ShipAPI box = module(ship, "ctb_ammofac");
        enemy("ctb_tundrawalker_standard", 5000f);
        run(1f / 60f);
        CjyToolClass.CTBAmmoBoxGetAmmoData(engine, ship.getId()).replaceAll((k, n) -> 0);
        run(1.1f);
        assertTrue(ship.getSystem().isActive());
        assertSame(ship, box.getParentStation());
        // ten seconds of charge
        run(9.5f);
        assertSame(ship, box.getParentStation());
        run(0.6f);
        assertNull(box.getParentStation());
        assertTrue(box.getShipAI() instanceof CTBDoNothingShipAI);
        assertEquals(CollisionClass.FIGHTER, box.getCollisionClass());
        assertFalse(CTBModuleAmmoReloaderSys.checkAmmoBox(ship));
        // flies as a fighter for 3 s, clear of its ship
        run(3.5f);
        assertEquals(CollisionClass.SHIP, box.getCollisionClass());
        assertFalse(ship.getSystem().isActive());
    }

    @Test
    void retreatOrderedByThePlayerWithAnEnemyNearMakesTheReloadAICastTheAmmoBoxOff() {
        ShipAPI ship = ship(engine, "ctb_icewalker_standard");
        ShipAPI box = module(ship, "ctb_ammofac");
        enemy("ctb_mother_Empty", 1500f);
        run(2f);
        assertFalse(ship.getSystem().isActive());
        engine.getFleetManager(0).getTaskManager(false).orderRetreat(engine.getFleetManager(0).getDeployedFleetMember(ship), false, false);
        run(1.1f);
        assertTrue(ship.getSystem().isActive());
        runUntil(() -> box.getParentStation() == null, 10f);
    }

    @Test
    void suicideDroneAIAimsTheDroneAtItsTargetAndAHitSetsTheWarheadOff() {
        ShipAPI drone = ship(engine, "ctb_mother_drone_Hull");
        ShipAPI target = enemy("ctb_gaecof_Standard", 1500f);
        run(4.9f);
        // the AI waits 5 s
        assertFalse(drone.getSystem().isActive());
        run(0.2f);
        assertTrue(drone.getSystem().isActive());
        assertTrue(target.hasTag(CTBSucideDroneSystem.tag));
        // the guide plugin steers instead of the pilot; the drone flies over ships as a fighter
        assertNull(drone.getShipAI());
        assertEquals(CollisionClass.FIGHTER, drone.getCollisionClass());
        run(0.5f);
        assertEquals(100f * 4f, drone.getMaxSpeed(), 0.01f);
        while (CjyToolClass.getDistance(drone, target, false) > 60f) run(1f / 60f);
        float before = target.getHitpoints() + target.getArmor();
        engine.applyDamage(drone, drone.getLocation(), 10f, DamageType.ENERGY, 0f, false, false, null);
        assertFalse(drone.isAlive());
        // its own blast: radius 30 x 1.5 x 4, up to 4000
        assertTrue(before - target.getHitpoints() - target.getArmor() > 1000f);
        run(1f / 60f);
        assertFalse(target.hasTag(CTBSucideDroneSystem.tag));
    }

    @Test
    void aSuicideDroneWhoseTargetIsLostFliesAsAShipAgain() {
        ShipAPI drone = ship(engine, "ctb_mother_drone_Hull");
        ShipAPI target = enemy("ctb_gaecof_Standard", 1500f);
        run(5.2f);
        assertEquals(CollisionClass.FIGHTER, drone.getCollisionClass());
        // with its target gone the system runs out and the guide hands the drone back
        target.setHitpoints(0f);
        runUntil(() -> !drone.getSystem().isActive(), 11f);
        run(1f / 60f);
        assertEquals(CollisionClass.SHIP, drone.getCollisionClass());
    }

    @Test
    void energyCoreSysAIRunsTheSystemThatFuelsTheCoresSlots() {
        // the player's core ship, drawing its fuel from the fleet's cargo in a battle of the campaign
        Global.getSector().getPlayerFleet().getCargo().addCommodity("ctb_red_crystal", 100f);
        ShipAPI ship = ship(engine, "ctb_coreship_standard");
        enemy("ctb_gaecof_Standard", 3000f);
        run(0.1f);
        CTBEnergyCoreScript core = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
        // a destroyer's core starts half full, under 0.6: the AI turns the system on, and the core
        // fuels its first slot while it runs
        assertTrue(ship.getSystem().isActive());
        assertEquals(1, core.getSlotNum());
        run(2f);
        assertTrue(core.getOutputPow() > 0);
        assertTrue(Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_red_crystal") < 100f);
    }

    @Test
    void shieldSysAIRaisesTheModuleShieldsWhenABiggerEnemyIsNearAndDropsThemWhenItIsGone() {
        ShipAPI enemy = ship(engine, "ctb_tundrawalker_standard");
        // its guns knocked out: only its size threatens
        enemy.getAllWeapons().forEach(w -> w.disable(true));
        engine.setPlayerShip(enemy);
        ShipAPI ship = enemy("ctb_coreship_shield", 1300f);
        run(0.1f);
        // a cruiser against a destroyer (0.3 - 0.2) with its edge 1120 away adds 2 x 0.1: the AI
        // toggles the block shield, whose script raises the core's shield of 15 modules
        assertTrue(ship.getPhaseCloak().isActive());
        assertTrue(CTBModPlugin.isUsingCTBModuleShield(ship));
        enemy.setHitpoints(0f);
        run(0.1f);
        assertFalse(ship.getPhaseCloak().isActive());
        assertFalse(CTBModPlugin.isUsingCTBModuleShield(ship));
    }

    @Test
    void shieldSysAIRaisesTheBlockShieldTheFrameAfterABeamReachesItsShip() {
        // a destroyer with only its mega beam working, against a core ship of its own size
        ShipAPI ship = ship(engine, "ctb_bexhed_cap");
        ship.getAllWeapons().stream().filter(w -> !w.isBeam()).forEach(w -> w.disable(true));
        ShipAPI core = enemy("ctb_coreship_shield", 1400f);
        // the beam fires in the first frame, on a shield module at the core ship's centre
        run(1f / 60f);
        assertFalse(core.getPhaseCloak().isActive());
        run(1f / 60f);
        assertTrue(core.getPhaseCloak().isActive());
    }

    @Test
    void megaBeamEndsWithinTheCoreShipsShieldRadiusAtEachShotSoTheShieldAICountsIt() {
        ShipAPI ship = ship(engine, "ctb_bexhed_cap");
        ship.getAllWeapons().stream().filter(w -> !w.isBeam()).forEach(w -> w.disable(true));
        ShipAPI core = enemy("ctb_coreship_shield", 1400f);
        // the AI counts a beam that ends within the shield radius (dist² < r²); the beam ends on the
        // outline of the module or hull it hits, which lies inside the collision circle
        float r = core.getShieldRadiusEvenIfNoShield();
        Set<BeamAPI> shots = new HashSet<>();
        runUntil(() -> {
            for (BeamAPI b : engine.getBeams()) {
                shots.add(b);
                assertTrue(CjyToolClass.getDistanceSquared(core.getLocation(), b.getTo()) < r * r);
            }
            return shots.size() == 2;
        }, 30f);
    }

    @Test
    void shieldRenderDrawsOneDestroyerOverlayOverTheCoreshipOnceItsBlockShieldHasBeenUpHalfASecond() throws Exception {
        host.TestHost.campaign("BoxUtil");
        engine = HostExample.startCombat();
        ShipAPI enemy = ship(engine, "ctb_tundrawalker_standard");
        // its guns knocked out: only its size threatens
        enemy.getAllWeapons().forEach(w -> w.disable(true));
        engine.setPlayerShip(enemy);
        enemy("ctb_coreship_shield", 1300f);
        int overlay = Global.getSettings().getSprite("graphics/ships/energy_core/bexhed/shields/ctb_bexhed_shield_full.png").getTextureId();
        List<Integer> drawn = GL11.getQuadTextures();
        drawn.clear();
        run(0.5f);
        assertFalse(drawn.contains(overlay));
        run(0.1f);
        drawn.clear();
        run(0.5f);
        // fifteen shield modules queue the parent, which gets one sprite: one quad a frame
        assertEquals(30, drawn.stream().filter(t -> t == overlay).count());
        enemy.setHitpoints(0f);
        run(0.1f);
        drawn.clear();
        run(0.5f);
        assertFalse(drawn.contains(overlay));
    }

    @Test
    void repairDroneSysAIMovesTheOrdersOnAsItsDronesIdleAndSendsThemOutToADamagedShip() {
        ShipAPI ship = ship(engine, "ctb_repairship_Hull");
        // near enough that the pilot holds the ship still
        enemy("ctb_gaecof_Standard", 900f);
        DroneLauncherShipSystemAPI system = (DroneLauncherShipSystemAPI) ship.getSystem();
        run(1.5f);
        // one drone a second, up to two, each flown by the AI the mod picks for ctb_r_drone
        List<ShipAPI> drones = engine.getShips().stream().filter(ShipAPI::isDrone).collect(Collectors.toList());
        assertEquals(2, drones.size());
        assertTrue(drones.stream().allMatch(d -> d.getShipAI() instanceof CTBRepairSysDroneAI));
        // with nothing to repair each drone reports idle after 2 s, and each report moves the orders on once
        assertEquals(DroneOrders.DEPLOY, system.getDroneOrders());
        run(1f);
        assertEquals(DroneOrders.ATTACK, system.getDroneOrders());
        run(1f);
        assertEquals(DroneOrders.RECALL, system.getDroneOrders());
        run(3f);
        assertEquals(DroneOrders.RECALL, system.getDroneOrders());
        // a cell at the rim, 53 from the centre where the drones ride, below half its armour: the
        // AI's check (once a second) sends the drones out again, and one takes the cell, flies to it and mends it
        ArmorGridAPI grid = ship.getArmorGrid();
        int x = 0, y = grid.getGrid()[0].length / 2;
        Vector2f rim = grid.getLocation(x, y);
        assertTrue(drones.stream().allMatch(d -> Vector2f.sub(d.getLocation(), rim, null).length() > 50f));
        grid.setArmorValue(x, y, 0f);
        run(1.1f);
        assertEquals(DroneOrders.DEPLOY, system.getDroneOrders());
        // the drone fires its repairer at the cell: one step of 10 damage x 4 fills the cell
        run(3f);
        assertEquals(grid.getMaxArmorInCell(), grid.getArmorValue(x, y), 1e-3);
    }

    @Test
    void motherTakeoffAILaunchesHerStockOfDronesAtACruiserAndStopsAtItsShare() {
        // the product center gives a mother (system type 0) the takeoff command
        ShipAPI mother = ship(engine, "ctb_mother_Empty", v -> v.addWeapon("WS 001", "ctb_chain_ac"));
        enemy("ctb_tundrawalker_standard", 700f);
        assertEquals("CTBMotherTakeoffCommand", mother.getSystem().getId());
        run(0.1f);
        // 60 points in stock make three drones of 20; a cruiser in reach is worth three: the AI
        // launches, a drone each 0.55 s
        assertTrue(mother.getSystem().isActive());
        run(1.5f);
        List<ShipAPI> drones = engine.getShips().stream().filter(s -> s.getHullSpec().getHullId().equals("ctb_mother_drone")).collect(Collectors.toList());
        // two out and the mother makes three of the cruiser's three: the AI turns the system off
        assertEquals(2, drones.size());
        assertTrue(drones.stream().allMatch(d -> d.getCustomData().get("CTBSourceShip") == mother));
        assertFalse(mother.getSystem().isActive());
    }

    @Test
    void aMotherWhoseSideFillsTheBattleSizeHoldsHerDrones() {
        ship(engine, "ctb_mother_Empty", v -> v.addWeapon("WS 001", "ctb_chain_ac"));
        for (int i = 0; i < 7; i++) ship(engine, "ctb_ember_Standard"); // eight capitals: 320 of the battle's 300 points
        enemy("ctb_tundrawalker_standard", 700f);
        run(1.6f);
        assertTrue(engine.getShips().stream().noneMatch(s -> s.getHullSpec().getHullId().equals("ctb_mother_drone")));
    }

    // ---- the rules these rest on ----

    @Test
    void burnDriveDecoCapsARaisedShieldAtItsFloorOf60AndItsListenerLetsItGrowBack() {
        ShipAPI ship = ship(engine, "ctb_dash_standard");
        ShipAPI enemy = enemy("ctb_tundrawalker_standard", 600f);
        enemy.getAllWeapons().forEach(w -> w.disable(true));
        ship.getShield().toggleOn();
        run(0.5f);
        // full effect: max(60, 360 x (1 - 1))
        assertTrue(ship.getSystem().isActive());
        assertEquals(60f, ship.getShield().getActiveArc(), 1e-3);
        // with no target left, the cap rises 30 degrees a second back to the full arc
        enemy.setHitpoints(0f);
        run(12f);
        assertEquals(ship.getShield().getArc(), ship.getShield().getActiveArc(), 1e-3);
    }

    @Test
    void aDestroyedDashUsesItsBurnDriveNoMore() {
        ShipAPI ship = ship(engine, "ctb_dash_standard");
        // a light enemy close ahead, which its assault listener would burn at again after the cooldown
        enemy("ctb_gaecof_standard", 350f).getAllWeapons().forEach(w -> w.disable(true));
        run(0.5f);
        // its first burn gave it the assault listener
        assertTrue(ship.getSystem().isActive());
        ship.setHitpoints(0f);
        run(1.5f);
        for (int i = 0; i < 8 * 60; i++) {
            engine.advance(1f / 60f);
            assertFalse(ship.getSystem().isActive());
        }
    }

    @Test
    void blockShieldCannotRiseWithoutItsFullSetOfShieldModules() {
        ShipAPI enemy = ship(engine, "ctb_tundrawalker_standard");
        // its guns knocked out: only its size threatens
        enemy.getAllWeapons().forEach(w -> w.disable(true));
        engine.setPlayerShip(enemy);
        // the same hull and threat as above, but no shield modules: a destroyer needs 15
        ShipAPI ship = enemy("ctb_coreship_standard", 1300f);
        run(0.5f);
        assertFalse(ship.getPhaseCloak().isActive());
        assertFalse(CTBModPlugin.isUsingCTBModuleShield(ship));
    }
}
