package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.listeners.CTBRGMWeaponRangeModifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import java.util.function.BooleanSupplier;

import host.HostExample;

import static org.junit.jupiter.api.Assertions.*;

/** The guided missiles and their launchers, through combat frames: the shooter faces east (0), its target lies east of it. */
class GuidedMissilesTest {
    CombatEngineAPI engine;

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    static WeaponAPI weapon(ShipAPI ship, String id) {
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return w;
        throw new AssertionError("no weapon " + id);
    }

    /** Frames until the condition holds or the time is up. */
    void runUntil(BooleanSupplier done, float seconds) {
        runUntil(done, seconds, () -> {
        });
    }

    /** The same, with something done before each frame. */
    void runUntil(BooleanSupplier done, float seconds, Runnable eachFrame) {
        for (int i = 0; i < Math.round(seconds * 60) && !done.getAsBoolean(); i++) {
            eachFrame.run();
            engine.advance(1f / 60f);
        }
    }

    /** The shooter at the origin facing east, as the host deploys a ship of the variant for side 0. */
    ShipAPI shooter(String variant) {
        return host.TestHost.ship(engine, variant, v -> {
        });
    }

    /** An enemy east of the shooter whose own weapons are empty, so only the shooter's missiles fly. */
    ShipAPI target(float x, float y) {
        ShipAPI enemy = HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(x, y));
        for (WeaponAPI w : enemy.getAllWeapons()) w.setAmmo(0);
        return enemy;
    }

    /** A missile of the weapon, spawned as the weapon spawns it, at an angle; the engine asks the mod's plugin for its AI. */
    MissileAPI launch(WeaponAPI w, float angle) {
        return (MissileAPI) engine.spawnProjectile(w.getShip(), w, w.getId(), w.getFirePoint(0), angle, w.getShip().getVelocity());
    }

    static float health(ShipAPI ship) {
        return ship.getHitpoints() + ship.getArmor();
    }

    @Test
    void hydraSalvoSpreadsOverTheEnemiesInReachAndEachMissileTurnsOntoItsTargetAndHitsIt() {
        WeaponAPI hydra = weapon(shooter("ctb_icewalker_hydra"), "ctb_hydra");
        target(1000, 400);
        target(1000, -400);
        MissileAPI m = launch(hydra, -60f), second = launch(hydra, -60f);
        engine.advance(1f / 60f);
        CombatEntityAPI a = ((CTBHydraMissileAI) m.getMissileAI()).getTarget(), b = ((CTBHydraMissileAI) second.getMissileAI()).getTarget();
        assertNotNull(a);
        assertNotNull(b);
        assertNotSame(a, b);
        runUntil(() -> !engine.isEntityInPlay(m) && !engine.isEntityInPlay(second), 5f);
        assertTrue(m.didDamage() && second.didDamage());
    }

    @Test
    void guidedRocketSteersOnlyWhileItsTargetStaysInItsSixtyDegreeCone() {
        WeaponAPI roc = weapon(shooter("ctb_icewalker_hydra"), "ctb_guideroc");
        target(1000, 0);
        MissileAPI inCone = launch(roc, 20f), outOfCone = launch(roc, 40f);
        assertInstanceOf(CTBGuideRocAI.class, inCone.getMissileAI());
        runUntil(() -> !engine.isEntityInPlay(inCone) && !engine.isEntityInPlay(outOfCone), 4f);
        assertTrue(inCone.didDamage());
        // 40 degrees off: guidance ends for good and the rocket flies on straight past
        assertFalse(outOfCone.didDamage());
        assertEquals(40f, outOfCone.getFacing(), 0.01f);
    }

    @Test
    void lgmRangeListenerStretchesItsLaunchersWhileTheShipsGuideLaserPaintsAPointAhead() {
        ShipAPI ship = shooter("ctb_icewalker_lgm");
        WeaponAPI lgm = weapon(ship, "ctb_lgmissile"), laser = weapon(ship, "ctb_guidelaser");
        target(1000, 0);
        String paint = ship.getId() + "WS 001";
        runUntil(() -> CjyToolClass.getCombatDataPlugin().getTargetingData().containsKey(paint), 2f);
        assertEquals(2625f, lgm.getRange(), 0.01f);
        laser.disable(true);
        runUntil(() -> !CjyToolClass.getCombatDataPlugin().getTargetingData().containsKey(paint), 2f);
        assertEquals(1500f, lgm.getRange(), 0.01f);
    }

    @Test
    void lgmPodLoadsOneRoundPerBarrelAndKeepsTheRestInReserve() {
        WeaponAPI pod = weapon(shooter("ctb_icewalker_lgm"), "ctb_lgm_pod");
        runUntil(() -> false, 0.1f);
        // 12 rounds, 4 barrel offsets
        assertEquals(4, pod.getMaxAmmo());
        assertEquals(4, pod.getAmmo());
    }

    @Test
    void teslaCoilCarrierArcsTheEnemyInReachForItsChargeLevel() {
        ShipAPI mother = shooter("ctb_mother_standard");
        WeaponAPI coil = weapon(mother, "ctb_teslacoil");
        ShipAPI enemy = target(400, 0);
        // only this coil deals damage
        for (ShipAPI s : engine.getShips()) for (WeaponAPI w : s.getAllWeapons()) if (w != coil) w.disable();
        float before = health(enemy);
        // it fires by itself, and its carrier's AI (CTBTeslaCoilProjAI) arcs in the frame it is launched
        runUntil(() -> health(enemy) < before, 3f);
        // nothing charges this coil: at level 0, three arcs of 100 energy damage
        assertEquals(300f, before - health(enemy), 0.5f);
        // shown as ammo 1 each frame, the level keeps it from running dry: a shot a second, past its 7 rounds
        runUntil(() -> false, 9.5f);
        assertEquals(3000f, before - health(enemy), 0.5f);
    }

    @Test
    void radarLauncherAutofireFiresOnceTurnedOntoTheShipTargetAndItsMissileFinishesOnItWithItsProximityFuse() {
        ShipAPI ship = shooter("ctb_icewalker_rgm");
        WeaponAPI rgm = weapon(ship, "ctb_rgmissile");
        // 21 degrees off its nose: a missile launched that far off it swings past it and drops it
        ShipAPI enemy = target(1300, 500);
        runUntil(() -> rgm.getAmmo() < 8, 3f);
        assertEquals(7, rgm.getAmmo());
        MissileAPI m = engine.getMissiles().stream().filter(x -> x.getWeapon() == rgm).findFirst().orElseThrow();
        assertInstanceOf(CTBRadarGuideMissileAI.class, m.getMissileAI());
        float[] before = new float[1];
        runUntil(() -> !engine.isEntityInPlay(m), 6f, () -> before[0] = health(enemy));
        // its proximity fuse goes off short of the hull: the explosion's core damage, the missile's 500
        assertFalse(m.didDamage());
        assertTrue(Vector2f.sub(m.getLocation(), enemy.getLocation(), null).length() > enemy.getCollisionRadius());
        assertEquals(500f, before[0] - health(enemy), 0.5f);
    }

    @Test
    void rgmRangeListenerOnThePlayersShipQuadruplesTheReachOnceTheRadarHasAValidContact() throws Exception {
        host.TestHost.campaign();
        engine = HostExample.startCombat();
        ShipAPI ship = shooter("ctb_icewalker_rgm");
        engine.setPlayerShip(ship);
        WeaponAPI rgm = weapon(ship, "ctb_rgmissile");
        target(900, 0);
        runUntil(() -> false, 0.1f);
        assertTrue(ship.hasListenerOfClass(CTBRGMWeaponRangeModifier.class));
        // 2000, with the radar's quarter more for missiles
        assertEquals(2500f, rgm.getRange(), 0.01f);
        runUntil(() -> CTBRGMWeaponRangeModifier.hasRadarTarget(rgm), 3f);
        assertEquals(10000f, rgm.getRange(), 0.01f);
    }

    @Test
    void irLauncherV2AutofireShootsAtAnIncomingMissileAndItsMissileLocksIt() {
        WeaponAPI ir2 = weapon(shooter("ctb_icewalker_ir"), "ctb_irmissile2");
        ShipAPI enemy = target(3000, 0);
        MissileAPI torpedo = (MissileAPI) engine.spawnProjectile(enemy, null, "ctb_torpedo", new Vector2f(2100, 0), 180f, null);
        runUntil(() -> engine.getMissiles().stream().anyMatch(m -> m.getWeapon() == ir2), 2f);
        MissileAPI ir = engine.getMissiles().stream().filter(m -> m.getWeapon() == ir2).findFirst().orElseThrow();
        // it fires as soon as the torpedo is within 1.2 times its range (1800)
        float dist = Vector2f.sub(torpedo.getLocation(), ir2.getLocation(), null).length();
        assertTrue(dist < 1800f && dist > 1780f, "fired at " + dist);
        assertSame(torpedo, ((CTBIRGuideMissileAIV2) ir.getMissileAI()).guide.lockedTarget);
        // its proximity fuse goes off by the torpedo, whose blast takes it out
        runUntil(() -> !engine.isEntityInPlay(torpedo), 3f);
        assertFalse(engine.isEntityInPlay(torpedo));
        assertTrue(torpedo.getHitpoints() <= 0f);
    }

    @Test
    void irLauncherV2EmptiedByThePlayerReloadsItsClipFromItsReserve() {
        WeaponAPI ir2 = weapon(shooter("ctb_icewalker_ir"), "ctb_irmissile2");
        runUntil(() -> ir2.getAmmo() == 0, 10f, () -> ir2.setForceFireOneFrame(true));
        // 8 rounds: a clip of its reload size, 4, and 4 in reserve, reloaded at 1 a second
        assertEquals(4, ir2.getMaxAmmo());
        runUntil(() -> ir2.getAmmo() > 0, 4.1f);
        assertEquals(4, ir2.getAmmo());
    }

    @Test
    void irLauncherOnAShipDeployedFacingUpSendsItsMissileUpAtTheEnemyAhead() {
        ShipAPI ship = host.TestHost.ship(engine, "ctb_icewalker_ir");
        WeaponAPI ir = weapon(ship, "ctb_irmissile");
        ShipAPI enemy = HostExample.spawn(engine, "ctb_tundrawalker_standard", 1, new Vector2f(0f, 1000f));
        for (WeaponAPI w : enemy.getAllWeapons()) w.disable(true);
        float before = health(enemy);
        runUntil(() -> engine.getMissiles().stream().anyMatch(m -> m.getWeapon() == ir), 1f, () -> ir.setForceFireOneFrame(true));
        MissileAPI m = engine.getMissiles().stream().filter(x -> x.getWeapon() == ir).findFirst().orElseThrow();
        assertInstanceOf(CTBIRGuideMissileAI.class, m.getMissileAI());
        // along its slot on the ship's facing, not 90 degrees off
        assertEquals(90f, m.getFacing(), 1f);
        runUntil(() -> !engine.isEntityInPlay(m), 6f);
        assertTrue(health(enemy) < before);
    }

    @Test
    void irLauncherAutofireLetsALightMissileByAndShootsAtAHeavyTorpedo() {
        ShipAPI ship = shooter("ctb_icewalker_ir");
        WeaponAPI ir = weapon(ship, "ctb_irmissile");
        weapon(ship, "ctb_irmissile2").setAmmo(0);
        ShipAPI enemy = target(3000, 0);
        engine.spawnProjectile(enemy, null, "ctb_lgmissile_normal", new Vector2f(2200, 0), 180f, null);
        runUntil(() -> false, 1f);
        assertEquals(ir.getMaxAmmo(), ir.getAmmo());
        MissileAPI heavy = (MissileAPI) engine.spawnProjectile(enemy, null, "ctb_torpedo", new Vector2f(2200, 100), 180f, null);
        runUntil(() -> ir.getAmmo() < ir.getMaxAmmo(), 1f);
        assertEquals(ir.getMaxAmmo() - 1, ir.getAmmo());
        assertSame(heavy.getLocation(), ship.getWeaponGroupFor(ir).getAutofirePlugin(ir).getTarget());
    }

    @Test
    void irgmAndItsPodRefittedInPlaceOfTheIRLaunchersShootIRMissilesAtAHeavyTorpedo() {
        ShipAPI ship = host.TestHost.ship(engine, "ctb_icewalker_ir", v -> {
            v.addWeapon("RELOAD 001", "ctb_irgm");
            v.addWeapon("RELOAD 002", "ctb_irgm_pod");
        });
        ShipAPI enemy = target(3000, 0);
        MissileAPI torpedo = (MissileAPI) engine.spawnProjectile(enemy, null, "ctb_torpedo", new Vector2f(2200, 0), 180f, null);
        for (String id : new String[]{"ctb_irgm", "ctb_irgm_pod"}) {
            WeaponAPI w = weapon(ship, id);
            runUntil(() -> engine.getMissiles().stream().anyMatch(m -> m.getWeapon() == w), 2f);
            MissileAPI m = engine.getMissiles().stream().filter(x -> x.getWeapon() == w).findFirst().orElseThrow();
            assertInstanceOf(CTBIRGuideMissileAI.class, m.getMissileAI());
            assertSame(torpedo.getLocation(), ship.getWeaponGroupFor(w).getAutofirePlugin(w).getTarget());
        }
        runUntil(() -> !engine.isEntityInPlay(torpedo), 3f);
        assertTrue(torpedo.getHitpoints() <= 0f);
    }

    @Test
    void hydraTurnsToAnEnemyFlareNearItsTarget() {
        WeaponAPI hydra = weapon(shooter("ctb_icewalker_hydra"), "ctb_hydra");
        ShipAPI enemy = target(1000, 0);
        MissileAPI m = launch(hydra, 0f);
        CTBHydraMissileAI ai = (CTBHydraMissileAI) m.getMissileAI();
        engine.advance(1f / 60f);
        assertSame(enemy, ai.getTarget());
        MissileAPI flare = (MissileAPI) engine.spawnProjectile(enemy, null, "flarelauncher1", new Vector2f(950, 20), 180f, null);
        flare.getVelocity().set(0, 0);
        runUntil(() -> ai.getTarget() != enemy, 0.6f);
        assertSame(flare, ai.getTarget());
    }

    @Test
    void guideLaserFiresAtTheEnemyInReachWhileItsShipTargetsOneOutOfReach() {
        ShipAPI ship = shooter("ctb_icewalker_lgm");
        WeaponAPI laser = weapon(ship, "ctb_guidelaser");
        target(1000, 0);
        ship.setShipAI(null);
        ship.setShipTarget(target(-5000, 0));
        runUntil(laser::isFiring, 2f);
        assertTrue(laser.isFiring());
    }

    @Test
    void guideLaserAimsAtTheParentOfAShieldModuleItIsGivenNotTheModule() {
        ShipAPI ship = shooter("ctb_icewalker_lgm");
        WeaponAPI laser = weapon(ship, "ctb_guidelaser");
        ShipAPI enemy = HostExample.spawn(engine, "ctb_gaecof_standard", 1, new Vector2f(1000, 0));
        ShipAPI shieldModule = host.TestHost.module(enemy, "ctb_gaecof_shield_a");
        ship.setShipAI(null);
        ship.setShipTarget(shieldModule);
        runUntil(() -> false, 2f / 60f);
        assertSame(enemy.getLocation(), ship.getWeaponGroupFor(laser).getAutofirePlugin(laser).getTarget());
    }
}
