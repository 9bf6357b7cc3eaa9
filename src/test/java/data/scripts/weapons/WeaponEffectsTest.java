/*
 * Checks every-frame weapon effects on stock variants by stepping combat in frames of 1/60 s: a
 * tesla coil that charges and then fires by itself, lights that pulse or dim under damage, a beam
 * whose cooldown is drawn and cut short by venting, a gun follower firing for its master, an
 * ejector tied to a launcher's ammo, a turn thruster, a module controller's fire command and a
 * junk bomb's burst. The static weapon helper is also imported by the other weapon test classes to
 * find a mounted weapon by id.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import host.HostExample;

import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

class WeaponEffectsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    static WeaponAPI weapon(ShipAPI ship, String id) {
        // Returns the first match in getAllWeapons order, so with two weapons of the same id only
        // the first is found.
        for (WeaponAPI w : ship.getAllWeapons()) if (w.getId().equals(id)) return w;
        // Failing with an AssertionError names the missing id, where returning null would end in a
        // NullPointerException.
        throw new AssertionError("no weapon " + id);
    }

    ShipAPI enemy(String variant, float x) {
        // Side 1, on the x axis, east of the player ship at the origin.
        return HostExample.spawn(engine, variant, 1, new Vector2f(x, 0));
    }

    @Test
    void assaultCoilChargesThenFiresByItselfOncePerSecond() {
        ShipAPI mother = ship(engine, "ctb_mother_standard");
        WeaponAPI coil = weapon(mother, "ctb_assaultcoil");
        run(9.5f);
        // A charge of 190 at 9.5 s is 20 a second, which reaches the full 200 at 10 s.
        assertEquals(190f, CTBTeslaCoilWeaponEveryFrameEffect.getChargeFloat(mother, coil), 0.5f);
        // The test then ends at 12.6 s, after the once-a-second checks at 10, 11 and 12 s; three
        // shots leave at most 7 of the 10 rounds.
        run(3.1f);
        // full charge from 10 s on: every once-a-second check fires
        assertTrue(coil.getAmmo() <= 10 - 3, "ammo " + coil.getAmmo());
        assertTrue(engine.getProjectiles().stream().anyMatch(p -> p.getWeapon() == coil));
    }

    @Test
    void breathLightPulsesAtItsRateAndGoesDarkWithTheShip() {
        ShipAPI mother = ship(engine, "ctb_mother_standard");
        WeaponAPI deco = weapon(mother, "ctb_mother_deco");
        run(2f);
        assertEquals(1, deco.getAnimation().getFrame());
        assertEquals(0.5f, deco.getAnimation().getAlphaMult(), 0.01f);
        run(4f);
        // Four seconds on, the alpha is back at 0.5: the light keeps pulsing rather than fading
        // out.
        assertEquals(0.5f, deco.getAnimation().getAlphaMult(), 0.02f);
        mother.setHitpoints(0f);
        run(0.1f);
        assertEquals(0, deco.getAnimation().getFrame());
    }

    @Test
    void hangarLightDimsAfterHeavyRecentDamageAndRecovers() {
        ShipAPI mother = ship(engine, "ctb_mother_standard");
        WeaponAPI light = weapon(mother, "ctb_hangarlight");
        run(0.1f);
        // One hit of 5000 energy damage counts as heavy recent damage. A single frame later the
        // light is already dimmed.
        engine.applyDamage(mother, mother.getLocation(), 5000f, DamageType.ENERGY, 0f, false, false, null);
        run(1f / 60f);
        assertTrue(light.getAnimation().getAlphaMult() < 0.3f);
        run(3f);
        assertEquals(1f, light.getAnimation().getAlphaMult(), 1e-6);
    }

    @Test
    void ventCoolingChargesWithItsLoopThenShowsAndShortensTheCooldown() {
        ShipAPI mother = ship(engine, "ctb_mother_standard", v -> v.clearSlot("WS 006"));
        WeaponAPI beam = weapon(mother, "ctb_superbeam");
        enemy("ctb_tundrawalker_standard", 1000f);
        // An enemy 1000 away gives the AI a reason to fire the beam.
        run(1f);
        assertTrue(beam.getChargeLevel() > 0f && beam.isFiring());
        run(1.5f);
        float cd = beam.getCooldownRemaining();
        assertTrue(cd > 9f, "cooldown " + cd);
        // The frame is the remaining cooldown over 10, times 8, truncated: 9.5 s left gives 7.6,
        // shown as frame 7.
        assertEquals((int) (cd / 10f * 8), beam.getAnimation().getFrame());
        // Flux is added first so that the vent command has something to vent.
        mother.getFluxTracker().increaseFlux(10000f, false);
        mother.giveCommand(ShipCommand.VENT_FLUX, null, 0);
        run(1f);
        // venting takes one more second off per second
        assertEquals(cd - 2f, beam.getCooldownRemaining(), 0.1f);
    }

    @Test
    void gunFollowerFiresInsteadOfTheMasterThenCoolsTheMaster() {
        ShipAPI mother = ship(engine, "ctb_mother_standard");
        WeaponAPI follower = weapon(mother, "ctb_gunfollower"), master = weapon(mother, "ctb_superbeam");
        run(0.5f);
        assertTrue(follower.getAmmo() < 3);
        run(1.5f);
        assertEquals(0, follower.getAmmo());
        // Together with the next check, this holds the master's cooldown between 1.4 and 4.6 s.
        assertEquals(3f, master.getCooldownRemaining(), 1.6f);
        assertTrue(master.getCooldownRemaining() > 1.4f);
    }

    @Test
    void iceWalkerEjectorSpinsWhileTheLauncherHasAmmoAndHoldsItOnceEmpty() {
        ShipAPI bee = ship(engine, "ctb_queenbee_standard");
        WeaponAPI ejector = weapon(bee, "ctb_iceejector"), launcher = weapon(bee, "ctb_repairlauncher");
        run(1f / 60f);
        float a0 = ejector.getCurrAngle();
        // Frame 2 is shown while the launcher still has ammo.
        assertEquals(2, ejector.getAnimation().getFrame());
        run(1f);
        // The ejector turns 300 degrees a second.
        assertEquals(a0 + 300f, ejector.getCurrAngle(), 1f);
        launcher.setAmmo(0);
        run(2.5f);
        assertEquals(0, ejector.getAnimation().getFrame());
        // held at full cooldown by the ejector, less the launcher's own frame
        assertEquals(launcher.getCooldown(), launcher.getCooldownRemaining(), 0.02f);
    }

    @Test
    void lrThrusterFlamesTheOuterEngineOfATurn() {
        ShipAPI walker = ship(engine, "ctb_tundrawalker_standard");
        // The command must be given before every frame, since each frame's commands are applied
        // only in that frame.
        for (int i = 0; i < 60; i++) {
            walker.giveCommand(ShipCommand.TURN_LEFT, null, 0);
            engine.advance(1f / 60f);
        }
        CTBEngineController leftThruster = (CTBEngineController) walker.getCustomData().get("TLCTBEngine");
        // The left thruster's controller is kept in the ship's custom data under "TLCTBEngine".
        assertEquals(CTBEngineController.Acc.Acc, leftThruster.getAcc(walker));
    }

    @Test
    void moduleWeaponControllerTurnsEachShotIntoOneFireCommand() {
        // facing east, toward its enemy
        ShipAPI station = ship(engine, "ctb_station2_standard", v -> {
        });
        WeaponAPI controller = weapon(station, "ctb_modulecontroller");
        enemy("ctb_queenbee_standard", 1500f);
        run(0.5f);
        CTBModuleWeaponController effect = (CTBModuleWeaponController) controller.getEffectPlugin();
        // Reading the command consumes it: the first call returns true and a second call in the
        // same frame returns false.
        assertTrue(effect.getFireCommand());
        assertFalse(effect.getFireCommand());
        assertTrue(engine.getProjectiles().stream().noneMatch(p -> p.getWeapon() == controller));
    }

    @Test
    void junkOmegaBombBurstsIntoJunkAndHitsHarderTheFasterItCloses() {
        ShipAPI walker = ship(engine, "ctb_tundrawalker_standard");
        ShipAPI target = enemy("ctb_queenbee_standard", 600f);
        // Spawned at x 470, 130 short of the target at 600, heading east.
        DamagingProjectileAPI bomb = (DamagingProjectileAPI) engine.spawnProjectile(walker, weapon(walker, "ctb_junklauncher_large"),
                "ctb_junklauncher_large", new Vector2f(470f, 0f), 0f, null);
        run(1f / 60f);
        assertFalse(engine.getProjectiles().contains(bomb));
        long junk = engine.getProjectiles().stream().filter(p -> p instanceof MissileAPI && p.getProjectileSpecId().equals("ctb_junklauncher_small_proj")).count();
        // The number of junk missiles varies from shot to shot, so only a range of 5 to 9 is
        // checked.
        assertTrue(junk >= 5 && junk <= 9, "junk " + junk);
        // 500 on impact, then 500 × (400 closing speed × 0.02) kinetic: 4500 in all, 900 of it to armour
        assertEquals(0f, target.getArmor());
        // Of the 4500, the target's 900 armour takes the first part, leaving 3600 for the hull.
        assertEquals(3600f, target.getMaxHitpoints() - target.getHitpoints(), 1f);
    }
}
