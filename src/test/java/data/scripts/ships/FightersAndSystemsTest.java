package data.scripts.ships;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI.ShipEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBFighterControlAI;
import data.scripts.ships.ai.CTBNightSparrowTakeOffAI;
import data.scripts.ships.ai.CTBRepairDroneAI;
import data.scripts.weapons.CTBFighterLauncherManagerEveryFrame;
import data.scripts.weapons.CTBRDroneCarrierEveryFrameEffect;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import java.util.List;
import java.util.stream.Collectors;

import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

class FightersAndSystemsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    static WeaponAPI weapon(ShipAPI ship, String id) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return w;
        throw new AssertionError("no weapon " + id);
    }

    List<ShipAPI> hulls(String hullId) {
        return engine.getShips().stream().filter(s -> s.getHullSpec().getHullId().equals(hullId)).collect(Collectors.toList());
    }

    @Test
    void carrierHeldBackWhileItsSideIsFullFillsItsRunwaysOnceShipsAreLostThenItsSystemAILaunchesTheFighters() {
        ShipAPI bee = ship(engine, "ctb_queenbee_standard");
        HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(0f, 5000f));
        CTBFighterLauncherManagerEveryFrame tower = (CTBFighterLauncherManagerEveryFrame) weapon(bee, "ctb_carriermanager").getEffectPlugin();
        // the bee (20) and seven embers (40 each) fill the side's 300: no points for a fighter
        ShipAPI[] embers = new ShipAPI[7];
        for (int i = 0; i < 7; i++) embers[i] = HostExample.spawn(engine, "ctb_ember_Standard", 0, new Vector2f(i * 400f - 1200f, -6000f));
        run(5f);
        assertTrue(hulls("ctb_scorpion").isEmpty());
        // two embers destroyed free 80 points
        for (int i = 0; i < 2; i++) engine.applyDamage(embers[i], embers[i].getLocation(), 100000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        run(5f);
        // one fighter per runway, one every other launch check (a spawn waits 1.5 s after the last)
        assertEquals(2, hulls("ctb_scorpion").size());
        assertEquals(2, tower.getMaxFighterNum());
        assertTrue(bee.getSystem().isActive());
        run(3f);
        // both waiting and the enemy within 12000: the AI turned the system on, they took off, and
        // with none left waiting it turned the system off
        assertFalse(bee.getSystem().isActive());
        for (ShipAPI fighter : hulls("ctb_scorpion")) {
            assertNotEquals(CTBFighterControlAI.FState.STAY, ((CTBFighterControlAI) fighter.getShipAI()).getState());
        }
        assertEquals(0, tower.getWaitingForTakeoffNum());
    }

    @Test
    void carrierKeepsItsStartingChargesWhenItsFirstFighterIsLost() {
        ship(engine, "ctb_queenbee_standard");
        HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(0f, 5000f));
        runUntil(() -> !hulls("ctb_scorpion").isEmpty(), 5f);
        ShipAPI first = hulls("ctb_scorpion").get(0);
        engine.applyDamage(first, first.getLocation(), 100000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        run(6f);
        // four charges at the start (two runways plus two): after the lost one and two more, one is left
        List<ShipAPI> fighters = hulls("ctb_scorpion").stream().filter(ShipAPI::isAlive).collect(Collectors.toList());
        assertEquals(2, fighters.size());
        for (ShipAPI f : fighters) engine.applyDamage(f, f.getLocation(), 100000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        run(3f);
        assertEquals(1, hulls("ctb_scorpion").stream().filter(ShipAPI::isAlive).count());
    }

    @Test
    void droneCarrierSendsALaunchedRepairDroneToADamagedAlly() {
        ShipAPI carrier = ship(engine, "ctb_dronecarrier_standard");
        ShipAPI ally = HostExample.spawn(engine, "ctb_gaecof_Standard", 0, new Vector2f(400f, 0f));
        // an enemy in reach, so the launcher's autofire lets its drone missile go
        HostExample.spawn(engine, "ctb_gaecof_Standard", 1, new Vector2f(0f, 1200f));
        ArmorGridAPI grid = ally.getArmorGrid();
        grid.setArmorValue(0, 3, 0f);
        run(1f);
        // half a second out the missile turns into a repair drone that its launcher keeps
        List<ShipAPI> drones = hulls("ctb_r_drone");
        assertEquals(1, drones.size());
        CTBRepairDroneAI ai = (CTBRepairDroneAI) drones.get(0).getShipAI();
        assertEquals(1, ((CTBRDroneCarrierEveryFrameEffect) weapon(carrier, "ctb_rdrone_carrier").getEffectPlugin()).checkChildPlane());
        run(4f);
        // the carrier gave the idle drone the ally whose armour is down
        assertSame(ally, ai.GetTargetShip());
        // at the cell it fires its repairer: one step of 10 damage x 4 fills the cell
        run(4f);
        assertEquals(grid.getMaxArmorInCell(), grid.getArmorValue(0, 3), 1e-3);
    }

    @Test
    void aRepairDroneMendsAnEngineAQuarterAShot() {
        ship(engine, "ctb_dronecarrier_standard");
        ShipAPI ally = HostExample.spawn(engine, "ctb_tundrawalker_standard", 0, new Vector2f(400f, 0f));
        HostExample.spawn(engine, "ctb_gaecof_Standard", 1, new Vector2f(0f, 1200f));
        ShipEngineAPI out = ally.getEngineController().getShipEngines().get(0);
        out.setHitpoints(0f);
        runUntil(() -> out.getHitpoints() > 0f, 15f);
        // the drone's repairer fires once each 0.2 s, so a tenth of a second later the one step stands
        run(0.1f);
        assertEquals(out.getMaxHitpoints() * 0.25f, out.getHitpoints(), 1e-3);
    }

    @Test
    void aRepairDroneWhoseAllyPhasesMidRepairMendsItsArmourOnceItIsBack() {
        ship(engine, "ctb_dronecarrier_standard");
        ShipAPI ally = HostExample.spawn(engine, "ctb_gaecof_Standard", 0, new Vector2f(400f, 0f));
        ShipAPI enemy = HostExample.spawn(engine, "ctb_gaecof_Standard", 1, new Vector2f(0f, 1200f));
        ArmorGridAPI grid = ally.getArmorGrid();
        for (int y = 2; y < 5; y++) grid.setArmorValue(0, y, 0f);
        run(1f);
        // one drone out, and no enemy left to let another go
        engine.applyDamage(enemy, enemy.getLocation(), 100000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        run(4f);
        assertSame(ally, ((CTBRepairDroneAI) hulls("ctb_r_drone").get(0).getShipAI()).GetTargetShip());
        // the ally phases for a second with cells still on the drone's list
        ally.setPhased(true);
        run(1f);
        ally.setPhased(false);
        run(15f);
        assertEquals(1, hulls("ctb_r_drone").size());
        for (int y = 2; y < 5; y++) assertEquals(grid.getMaxArmorInCell(), grid.getArmorValue(0, y), 1e-3);
    }

    @Test
    void queenBeeDecoLaunchesANightSparrowThatLeavesItsHangarAndSpreadsItsWings() {
        ShipAPI bee = ship(engine, "ctb_queenbee_deco");
        HostExample.spawn(engine, "ctb_gaecof_Standard", 1, new Vector2f(0f, 5000f));
        // the hangar's 5 frames at 10 a second, then the craft at its fire point
        run(0.35f);
        assertTrue(hulls("ctb_nightsparrowT").isEmpty());
        run(0.1f);
        ShipAPI sparrow = hulls("ctb_nightsparrowT").get(0);
        assertTrue(sparrow.getShipAI() instanceof CTBNightSparrowTakeOffAI);
        Vector2f hangar = Vector2f.sub(sparrow.getLocation(), bee.getLocation(), null);
        // it rides the carrier for 1.5 s, then slides out along its facing past both hulls
        run(1.4f);
        assertEquals(0f, Vector2f.sub(Vector2f.sub(sparrow.getLocation(), bee.getLocation(), null), hangar, null).length(), 1f);
        assertEquals(CollisionClass.FIGHTER, sparrow.getCollisionClass());
        run(2.5f);
        // free of the hangar it flies on its own as a ship, and its wings swing out 70 degrees at 60 a second
        assertFalse(sparrow.getShipAI() instanceof CTBNightSparrowTakeOffAI);
        assertEquals(CollisionClass.SHIP, sparrow.getCollisionClass());
        run(1.5f);
        assertEquals(70f, CjyToolClass.normalizeAngle(weapon(sparrow, "ctb_nightsparrow_wing_l").getCurrAngle() - sparrow.getFacing()), 1f);
        assertEquals(-70f, CjyToolClass.normalizeAngle(weapon(sparrow, "ctb_nightsparrow_wing_r").getCurrAngle() - sparrow.getFacing()), 1f);
        // one craft in stock: the next waits 120 s
        run(10f);
        assertEquals(1, hulls("ctb_nightsparrowT").size());
    }

    @Test
    void anUnarmedFighterFliesBackWhileTheSystemIsOffLandsAndComesOutRepaired() {
        ShipAPI bee = ship(engine, "ctb_queenbee_standard");
        HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(0f, 5000f));
        run(6f);
        ShipAPI fighter = hulls("ctb_scorpion").get(0);
        CTBFighterControlAI ai = (CTBFighterControlAI) fighter.getShipAI();
        assertEquals(CTBFighterControlAI.FState.TAKE_OFF, ai.getState());
        fighter.setHitpoints(100f);
        // clear of the carrier its runway scores it: no guns, the enemy far off and the system
        // off (-20) call it back; it lands on its runway and waits 12 s inside, unseen and untouchable
        run(8.5f);
        assertEquals(CTBFighterControlAI.FState.RESPAWN, ai.getState());
        assertEquals(CollisionClass.NONE, fighter.getCollisionClass());
        // then repaired, reloaded and back on its runway, until the system sends it out again
        for (int i = 0; i < 13 * 60 && ai.getState() != CTBFighterControlAI.FState.STAY; i++) engine.advance(1f / 60f);
        assertEquals(CTBFighterControlAI.FState.STAY, ai.getState());
        assertEquals(fighter.getMaxHitpoints(), fighter.getHitpoints());
    }
}
