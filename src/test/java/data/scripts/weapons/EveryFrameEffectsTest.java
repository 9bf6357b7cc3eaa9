package data.scripts.weapons;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import java.util.function.LongSupplier;

import static data.scripts.weapons.WeaponEffectsTest.weapon;
import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

/** The reload, ammo, combined and decorative every-frame weapon effects, through combat frames. */
class EveryFrameEffectsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    /** An enemy far out of every weapon's range, so the battle goes on. */
    ShipAPI farEnemy() {
        return HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(0f, 9000f));
    }

    long spawned(String projectileSpecId) {
        return engine.getProjectiles().stream().filter(p -> p.getProjectileSpecId().equals(projectileSpecId)).count();
    }

    @Test
    void autoloaderRefillsTwoRoundsPerTwoSecondsUntilItsStoreOfOneMagazineIsSpent() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_reload");
        WeaponAPI gun = weapon(ship, "ctb_autoloader");
        gun.setAmmo(0);
        // rate 2 a second into a batch of 2: a batch loads once more than 2 has gathered
        run(1.5f);
        assertEquals(0, gun.getAmmo());
        run(1f);
        assertEquals(2, gun.getAmmo());
        run(1f);
        assertEquals(4, gun.getAmmo());
        // the store held one magazine (6), and 6 has gone into the batches
        run(3f);
        assertEquals(4, gun.getAmmo());
    }

    @Test
    void emptyHydraPodTurnsBackToItsSlotThenPlaysItsReloadFrames() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_reload");
        WeaponAPI pod = weapon(ship, "ctb_hydra_pod");
        run(1f / 60f);
        pod.setAmmo(0);
        pod.setCurrAngle(ship.getFacing());
        run(0.25f);
        assertEquals(ship.getFacing() + 15f, pod.getCurrAngle(), 1.1f);
        assertEquals(0, pod.getAnimation().getFrame());
        run(1.25f);
        // locked on the slot's 30 degrees, past the ten charge-up frames, reloading in frames 10..22
        assertEquals(ship.getFacing() + 30f, pod.getCurrAngle(), 1e-3);
        assertEquals((int) (12 * pod.getAmmoTracker().getReloadProgress() + 10), pod.getAnimation().getFrame());
        assertEquals(0, pod.getAmmo());
        // the whole magazine of 12 comes back at once after 12 / (1 × 12 / 4) = 4 s
        run(4f);
        assertEquals(12, pod.getAmmo());
        run(0.5f);
        assertEquals(0, pod.getAnimation().getFrame());
    }

    @Test
    void loaderCarriesRoundsFromTheAmmoBoxAlongItsWaypointsToTheLauncher() {
        farEnemy();
        ShipAPI ship = ship(engine, "ctb_icewalker2_reload");
        WeaponAPI launcher = weapon(ship, "ctb_torpedolauncher");
        run(0.1f);
        launcher.setAmmo(1);
        // 2 s along the leg and 2.25 s turning to the last waypoint before it loads
        run(4f);
        assertEquals(1, launcher.getAmmo());
        // then one 1000-damage round a second
        run(1.5f);
        assertEquals(2, launcher.getAmmo());
        run(2f);
        assertEquals(4, launcher.getAmmo());
    }

    @Test
    void revolverSpinsHalfASecondOnEachNewRoundAndHoldsItsReloadMeanwhile() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_reload");
        WeaponAPI revolver = weapon(ship, "ctb_revolver");
        revolver.setAmmo(3);
        run(1.05f);
        assertEquals(4, revolver.getAmmo());
        assertTrue(revolver.getAnimation().getFrame() >= 3, "frame " + revolver.getAnimation().getFrame());
        // one round a second, but not while the cylinder turns
        run(1.1f);
        assertEquals(4, revolver.getAmmo());
        assertEquals(0, revolver.getAnimation().getFrame());
        run(0.5f);
        assertEquals(5, revolver.getAmmo());
    }

    @Test
    void decoMissileFollowerJoinsItsShipsControllerAndReloadsOnlyOnceEmpty() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_reload");
        WeaponAPI follower = weapon(ship, "ctb_decomsl");
        run(0.1f);
        assertNotNull(CjyToolClass.getCombatDataPlugin().getDecoWeaponController(follower, false));
        follower.setAmmo(1);
        run(3f);
        assertEquals(1, follower.getAmmo());
        // 2.5 a second into a batch of 4: loaded on the second tick
        follower.setAmmo(0);
        run(1.5f);
        assertEquals(0, follower.getAmmo());
        run(1f);
        assertEquals(4, follower.getAmmo());
    }

    @Test
    void cannonThrowsPairsOfRocketsBetweenItsShotsInBurstsOfFour() {
        // facing east, toward its enemy
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine", v -> {
        });
        HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(700f, 0f));
        WeaponAPI cannon = weapon(ship, "ctb_cannon_SL");
        run(1f);
        // four shots, each two mirrored rockets, 0.12 s apart, all in flight
        assertEquals(8, spawned("ctb_combine_roc_proj"));
        run(0.5f);
        assertTrue(cannon.getCooldownRemaining() > 0f);
        // then six seconds charging down: the rockets have hit and no more go out
        run(3f);
        assertEquals(0, spawned("ctb_combine_roc_proj"));
    }

    @Test
    void combineLauncherSendsTwoMissilesWhenAShipComesWithin900() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        run(1.5f);
        assertEquals(0, spawned("ctb_combine_hydra_proj"));
        HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(800f, 0f));
        run(1.1f);
        assertEquals(2, spawned("ctb_combine_hydra_proj"));
        assertTrue(engine.getProjectiles().stream().filter(p -> p.getProjectileSpecId().equals("ctb_combine_hydra_proj"))
                .allMatch(p -> p.getWeapon() == weapon(ship, "ctb_combine_msl")));
    }

    @Test
    void laserCombineLauncherFiresOnlyAtThePointItsSidesGuideLaserPaintsAheadAndPullsItsBarrelBack() {
        // facing east, toward its enemy out of its reach, and held there
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine", v -> {
        });
        ship.setShipAI(null);
        HostExample.spawn(engine, "ctb_icewalker_bare", 1, new Vector2f(2000f, 0f));
        WeaponAPI launcher = weapon(ship, "ctb_combine_lgm");
        LongSupplier fired = () -> engine.getProjectiles().stream().filter(p -> p.getWeapon() == launcher).count();
        float rest = launcher.getBarrelSpriteAPI().getCenterY();
        run(2f);
        assertEquals(0, fired.getAsLong());
        // a ship of its side joins, its guide laser painting the enemy
        HostExample.spawn(engine, "ctb_icewalker_lgm", 0, new Vector2f(600f, 0f));
        runUntil(() -> fired.getAsLong() > 0, 3f);
        // the barrel stands 20 back while charging down 4 s, and slides forward in the last second
        assertEquals(rest - 20f, launcher.getBarrelSpriteAPI().getCenterY(), 1e-3);
        run(3.5f);
        assertEquals(1, fired.getAsLong());
        float y = launcher.getBarrelSpriteAPI().getCenterY();
        assertTrue(y > rest - 20f && y < rest - 5f, "barrel at " + y);
    }

    @Test
    void flareLauncherAnswersAMissileComingAtTheShipWithABurstOfThree() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        ship.setShipAI(null);
        ShipAPI enemy = HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(0f, -9000f));
        WeaponAPI flares = weapon(ship, "ctb_flare_deco");
        run(0.5f);
        assertEquals(6, flares.getAmmo());
        engine.spawnProjectile(enemy, null, "ctb_combine_hydra", new Vector2f(-700f, 0f), 0f, null);
        run(0.5f);
        assertEquals(3, flares.getAmmo());
        assertEquals(3, spawned("flare"));
    }

    @Test
    void cameraTurnsAtItsRateTowardTheShipTargetAndBackToMidArcWithoutOne() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        ship.setShipAI(null);
        ShipAPI target = HostExample.spawn(engine, "ctb_queenbee_standard", 1, new Vector2f(600f, 800f));
        WeaponAPI camera = weapon(ship, "ctb_mother_camera");
        ship.setShipTarget(target);
        camera.setCurrAngle(ship.getFacing());
        run(0.1f);
        assertEquals(84f, camera.getCurrAngle(), 0.01f);
        run(1f);
        float want = (float) Math.toDegrees(Math.atan2(800f - camera.getLocation().y, 600f - camera.getLocation().x));
        assertEquals(want, camera.getCurrAngle(), 0.01f);
        ship.setShipTarget(null);
        ship.setMouseTarget(null);
        run(1f);
        assertEquals(ship.getFacing(), camera.getCurrAngle(), 0.01f);
    }

    @Test
    void centrifugeSpendsItsStoreDrainingTheCombatModulesAboveHalfFlux() {
        ShipAPI station = ship(engine, "ctb_station2_centrifuge");
        ShipAPI hot = host.TestHost.module(station, "ctb_station2_combat2"), warm = host.TestHost.module(station, "ctb_station2_combat3");
        WeaponAPI centrifuge = weapon(host.TestHost.module(station, "ctb_station2_centrifuge"), "ctb_centrifuge");
        run(0.1f);
        assertEquals(15, centrifuge.getAnimation().getFrame());
        hot.getFluxTracker().increaseFlux(4000f, false);
        warm.getFluxTracker().increaseFlux(2000f, false);
        run(1.5f);
        // 300 a second drained besides the module's own 300, from a store refilling 200 a second
        assertEquals(3100f, hot.getCurrFlux(), 15f);
        assertEquals(1550f, warm.getCurrFlux(), 15f);
        assertEquals(13, centrifuge.getAnimation().getFrame());
    }

    @Test
    void vectorThrusterSwingsItsEngineAgainstATurnAfterAFifthOfASecond() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        ship.setShipAI(null);
        for (int i = 0; i < 12; i++) {
            ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
            engine.advance(1f / 60f);
        }
        var nozzle = ship.getEngineController().getShipEngines().get(0).getEngineSlot();
        assertEquals(180f, nozzle.getAngle(), 1e-3);
        for (int i = 0; i < 48; i++) {
            ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
            engine.advance(1f / 60f);
        }
        // half its 60 degree arc, at 90 degrees a second
        assertEquals(150f, nozzle.getAngle(), 1e-3);
        assertSame(ship.getCustomData().get("VTCTBEngine"), weapon(ship, "ctb_vectorthruster").getEffectPlugin());
        assertEquals(180f, ship.getEngineController().getShipEngines().get(1).getEngineSlot().getAngle());
        run(5f);
        assertEquals(180f, nozzle.getAngle(), 1e-3);
    }

    @Test
    void fluxRadiatorGlowShowsTheShipsFluxLevelUntilTheShipDies() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        run(0.1f);
        var glow = CjyToolClass.getRenders().stream()
                .filter(r -> r.getSprite().getFileName().equals("graphics/ships/ctb_tundrawalker/ctb_tundrawalker_hl01.png")).findFirst().orElseThrow();
        assertEquals(0f, glow.getSprite().getAlphaMult());
        ship.getFluxTracker().increaseFlux(4000f, true);
        run(1f / 60f);
        assertEquals(ship.getFluxLevel(), glow.getSprite().getAlphaMult(), 0.01f);
        assertTrue(ship.getFluxLevel() > 0.45f);
        ship.setHitpoints(0f);
        run(1f / 60f);
        assertFalse(CjyToolClass.getRenders().contains(glow));
    }

    @Test
    void rambladeTakesOnlyATenthOfABlowLandingOnIt() {
        ShipAPI rammed = ship(engine, "ctb_icewalker2_combine"), plain = ship(engine, "ctb_icewalker2_combine");
        run(0.1f);
        WeaponAPI blade = weapon(rammed, "ctb_ramblade");
        engine.applyDamage(rammed, new Vector2f(blade.getLocation()), 2000f, DamageType.KINETIC, 0f, true, false, null);
        engine.applyDamage(plain, new Vector2f(plain.getLocation()), 200f, DamageType.KINETIC, 0f, true, false, null);
        assertEquals(plain.getHitpoints(), rammed.getHitpoints(), 1e-3);
        assertEquals(plain.getArmor(), rammed.getArmor(), 1e-3);
        assertTrue(plain.getHitpoints() < plain.getMaxHitpoints() || plain.getArmor() < plain.getHullSpec().getArmorRating());
    }

    @Test
    void repairDroneLauncherFiresOnlyWhileAWeaponOfItsShipIsDownAndReloadsItsOneDrone() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        WeaponAPI launcher = weapon(ship, "ctb_repairdrone_launcher");
        run(1f);
        assertEquals(1, launcher.getAmmo());
        weapon(ship, "ctb_ramblade").disable(false);
        run(0.5f);
        assertEquals(0, launcher.getAmmo());
        assertTrue(engine.getProjectiles().stream().anyMatch(p -> p.getWeapon() == launcher));
        // repaired: 0.5 a second into a batch of 1, loaded once more than 1 has gathered, on the third tick, and held
        weapon(ship, "ctb_ramblade").repair();
        run(2f);
        assertEquals(0, launcher.getAmmo());
        run(1.5f);
        assertEquals(1, launcher.getAmmo());
    }

    // ---- the rules these rest on ----

    @Test
    void emptyToReloadMagazineIsAClipOfOneReloadAndAReserveThatEachReloadIsChargedTo() {
        ShipAPI ship = ship(engine, "ctb_icewalker2_combine");
        WeaponAPI rack = weapon(ship, "ctb_icewalker_mlrs");
        CTBEmptyToReloadSystemEveryFrameEffectV2 reloader = (CTBEmptyToReloadSystemEveryFrameEffectV2) rack.getEffectPlugin();
        run(0.1f);
        // 8 rounds: a clip of 4 (the reload size) and 4 in reserve
        assertEquals(4, rack.getMaxAmmo());
        assertEquals(4, rack.getAmmo());
        assertEquals(8, reloader.getTrueMaxAmmo(rack));
        // no reloading while a round is left
        rack.setAmmo(1);
        run(5f);
        assertEquals(1, rack.getAmmo());
        // empty: a batch of 4 at 1 a second, paid from the reserve
        rack.setAmmo(0);
        run(4.2f);
        assertEquals(4, rack.getAmmo());
        // reserve spent: the next empty clip stays empty
        rack.setAmmo(0);
        run(6f);
        assertEquals(0, rack.getAmmo());
        // 3 brought in: the reload comes, cut to what the reserve held
        reloader.addAmmo(3);
        run(4.2f);
        assertEquals(3, rack.getAmmo());
    }
}
