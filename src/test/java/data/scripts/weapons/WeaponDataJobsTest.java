/*
 * Steps a combat engine frame by frame to check behaviour that the mod's ships and weapons start:
 * a guide laser that paints a target for a laser-guided missile and lends range to a targeting
 * mod's guns, the recoil of a large junk launcher, a twilight ship's cover, and a capacitor that
 * feeds a gun's shot. Each test takes a new engine from host.TestHost.combat. It places the tested
 * ship with TestHost.ship and its enemy on side 1 with HostExample.spawn, then advances the engine
 * with the run and runUntil methods inherited from host.CombatFrames.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBTwilightDecoCoverAI;
import data.scripts.weapons.ai.CTBLaserGuideMissileAI;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;


import host.HostExample;

import static data.scripts.weapons.WeaponEffectsTest.weapon;
import static host.TestHost.ship;
import static org.junit.jupiter.api.Assertions.*;

/** The jobs that the mod's weapon, hull and variant files start, through combat frames. */
class WeaponDataJobsTest extends host.CombatFrames {

    @BeforeEach
    void start() throws Exception {
        engine = host.TestHost.combat();
    }

    /** An enemy whose own weapons are empty, so only the tested ship fires. */
    ShipAPI enemy(String variant, float x, float y) {
        ShipAPI enemy = HostExample.spawn(engine, variant, 1, new Vector2f(x, y));
        // With every magazine at zero the enemy can still be a target, but its ammo weapons cannot
        // shoot back.
        for (WeaponAPI w : enemy.getAllWeapons()) w.setAmmo(0);
        return enemy;
    }

    ShipAPI shipWithAI(Class<?> ai) {
        // Matches ships by the class of their AI. It returns null until such a ship exists, which
        // is the condition the twilight test polls for.
        return engine.getShips().stream().filter(s -> ai.isInstance(s.getShipAI())).findFirst().orElse(null);
    }

    @Test
    void guideLaserPaintsItsTargetForALaserGuidedMissileAndTheTargetingModsGuns() {
        ShipAPI ship = ship(engine, "ctb_icewalker_lgm", v -> {
            v.addMod("CTBLaserTargetingMod");
            v.addWeapon("WS 002", "ctb_apgun");
        });
        ShipAPI target = enemy("ctb_tundrawalker_standard", 1000f, 0f);
        // The targeting data is keyed by the ship's id followed directly by the slot id, with no
        // separator.
        String key = ship.getId() + "WS 001";
        runUntil(() -> CjyToolClass.getCombatDataPlugin().getTargetingData().containsKey(key), 2f);
        assertEquals(target, CjyToolClass.getCombatDataPlugin().getTargetingData().get(key).getTarget());
        // The asserted 1150 is a base of 1000 raised by 15%.
        assertEquals(1000f * 1.15f, weapon(ship, "ctb_apgun").getRange(), 0.01f);
        WeaponAPI lgm = weapon(ship, "ctb_lgmissile");
        // launched 20 degrees off the painted ship: it turns and hits
        MissileAPI m = (MissileAPI) engine.spawnProjectile(ship, lgm, "ctb_lgmissile_normal", lgm.getFirePoint(0), 20f, ship.getVelocity());
        assertInstanceOf(CTBLaserGuideMissileAI.class, m.getMissileAI());
        // The missile leaves play when it hits or when it runs out; didDamage tells the two apart.
        runUntil(() -> !engine.isEntityInPlay(m), 6f);
        assertTrue(m.didDamage());
    }

    @Test
    void largeJunkLauncherPushesItsShipBackOnEachShot() {
        ShipAPI walker = ship(engine, "ctb_tundrawalker_standard");
        // With no AI the walker neither thrusts nor turns, so any velocity it gains comes from the
        // launcher.
        walker.setShipAI(null);
        enemy("ctb_queenbee_standard", 1500f, 0f);
        WeaponAPI launcher = weapon(walker, "ctb_junklauncher_large");
        int ammo = launcher.getAmmo();
        // A drop in ammo marks the first shot.
        runUntil(() -> launcher.getAmmo() < ammo, 3f);
        // the launcher faces the enemy east: the ship is thrown west
        assertTrue(walker.getVelocity().x < -1f, "velocity " + walker.getVelocity());
    }

    @Test
    void twilightLaunchesACoverThatFliesAtTheEnemyThenTurnsSolidAndBleeds() {
        ship(engine, "ctb_twilight_Standard");
        enemy("ctb_tundrawalker_standard", 0f, 900f);
        runUntil(() -> shipWithAI(CTBTwilightDecoCoverAI.class) != null, 3f);
        ShipAPI cover = shipWithAI(CTBTwilightDecoCoverAI.class);
        assertEquals("ctb_d_shipcov", cover.getHullSpec().getHullId());
        // The cover starts with fighter collision and has ship collision 2.6 s later; by then its
        // hull has started to fall.
        assertEquals(CollisionClass.FIGHTER, cover.getCollisionClass());
        run(2.6f);
        assertEquals(CollisionClass.SHIP, cover.getCollisionClass());
        assertTrue(cover.getHitpoints() < cover.getMaxHitpoints());
        // at 5 or less the next tick finishes it
        cover.setHitpoints(5f);
        run(0.5f);
        assertFalse(cover.isAlive());
    }

    @Test
    void capacitorPaysTheFifthItAddsToAGunsShotFromItsChargeAndFiresToRefill() {
        ShipAPI ship = ship(engine, "ctb_bexhed_capgun");
        WeaponAPI capacitor = weapon(ship, "ctb_cap_medium");
        // Six quiet seconds fill the storage to 1800 before any enemy exists to shoot at.
        run(6f);
        assertEquals(1800f, ((CTBCapacitorWeaponEveryFrameEffect) capacitor.getEffectPlugin()).cap.storage);
        ShipAPI target = enemy("ctb_icewalker_bare", 600f, 0f);
        float before = target.getHitpoints() + target.getArmor();
        // A one-element array lets the lambda set the flag. It is OR-ed on every frame, so a
        // cooldown seen on any frame before the hit still counts.
        boolean[] refilled = {false};
        runUntil(() -> {
            refilled[0] |= capacitor.getCooldownRemaining() > 0f;
            return target.getHitpoints() + target.getArmor() < before;
        }, 2f);
        // 240 is a shot of 200 plus the fifth the capacitor adds, which is 40.
        assertEquals(before - 240f, target.getHitpoints() + target.getArmor(), 0.01f);
        // a full capacitor fires only to refill what the gun's shot drew
        assertTrue(refilled[0]);
    }
}
