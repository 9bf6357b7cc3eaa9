/*
 * Runs every frame to drive a weapon's animation and energy store, and to use that store to vent
 * flux from sibling modules. On the first call it takes the weapon's max ammo as the store size
 * and fills the store. It also collects the parent station's child modules whose hull id contains
 * "_combat". After that, each frame it sets an animation frame from the store level, refills the
 * store at a fixed rate, and drains flux from children at half flux or more. When the host ship
 * dies it sets a random low frame, may spawn an erosion projectile sized by the remaining store,
 * and stops for good.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCentrifugeFrameController implements EveryFrameWeaponEffectPlugin {

    /**
     * init makes setup run once; once initFalse is set, every later call returns at once. It is
     * set when there is no parent, when there are too few frames, or when the ship dies.
     */
    boolean init = false;
    boolean initFalse = false;
    private float storage = 0f;
    /**
     * Refill per second of combat time; at 60 fps (amount about 0.0167) that is about 3.3 per
     * frame, capped at storageMax.
     */
    private static final float energyGen = 200f;
    private float storageMax;
    /**
     * Children served by the flux drain; dead ones are removed during iteration.
     */
    private final Set<ShipAPI> childs = new HashSet<>();
    private int frameNum = 0;
    float current = 0f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (initFalse || engine == null || engine.isPaused() || weapon.getShip() == null || weapon.getAnimation() == null) {
            return;
        }
        // Paused each frame so the engine never plays frames on its own; only the setFrame calls
        // below choose what shows.
        weapon.getAnimation().pause();
        if (!init) {
            init = true;
            storageMax = weapon.getSpec().getMaxAmmo();
            storage = storageMax;
            frameNum = weapon.getAnimation().getNumFrames() - 1;
            ShipAPI parent = weapon.getShip().getParentStation();
            // frameNum is the last frame index, so below 5 means fewer than six frames. Frames 1-4
            // are used on death and 5..frameNum for the charge level.
            if (parent == null || frameNum < 5) {
                initFalse = true;
                return;
            }
            for (ShipAPI child : parent.getChildModulesCopy()) {
                if (child == null || !child.getHullSpec().getHullId().contains("_combat")) {
                    continue;
                }
                childs.add(child);
            }
        }

        if (!weapon.getShip().isAlive()) {
            initFalse = true;
            weapon.getAnimation().setFrame(Misc.random.nextInt(4) + 1);
            // The size scales with the remaining fraction: a 60% store gives (int)4.8 = 4 and
            // spawns, while below 37.5% the size is 2 or less and nothing spawns. Because
            // initFalse is now set, this runs only once.
            int size = (int) (8 * (storage / storageMax));
            if (size > 2) {
                SpawnExp(engine, weapon.getShip(), weapon.getLocation(), size, 0.01f, false);
            }
        } else {
            float level = (storage / storageMax);
            // Maps the level onto frames 5..frameNum. For example, with frameNum 10 a half store
            // gives 5 + 2.5, truncated to frame 7, and a full store gives frame 10.
            int frame = (int) Math.max(5, 5 + level * (frameNum - 5));
            weapon.getAnimation().setFrame(frame);
        }

        //回能
        if (storage < storageMax) {
            storage = Math.min(storageMax, storage + energyGen * amount);
        }

        if (childs.isEmpty() || storage <= 0) {
            return;
        }
        //控能
        Iterator<ShipAPI> iter = childs.iterator();
        while (iter.hasNext()) {
            ShipAPI child = iter.next();
            if (!child.isAlive()) {
                iter.remove();
                continue;
            }
            // Only children at or above 50% flux level get help; the others are skipped without
            // using energy.
            if (child.getFluxLevel() < 0.5f) {
                continue;
            }
            if (storage == 0) {
                break;
            }
            // The grant is capped by one frame of the child's base hull dissipation and by its
            // current flux. For example, dissipation 300 at amount 0.02 gives at most 6 flux.
            float flux = Math.min(child.getCurrFlux(), child.getHullSpec().getFluxDissipation() * amount);
            if (flux <= 0) {
                continue;
            }
            // If the store can't cover the whole grant, the child gets what is left and the store
            // hits 0, so the next child to reach the break check ends the loop.
            if (storage >= flux) {
                storage -= flux;
            } else {
                flux = storage;
                storage = 0;
            }
            child.getFluxTracker().decreaseFlux(flux);
        }
    }

    /**
     * Spawns the "ctb_erosion_effect" projectile at loc and gives it a CTBErosionBallAI in ENTITY
     * mode. The AI is anchored at the projectile's offset relative to the ship and takes the given
     * size and delay multiplier. The projectile's velocity is the ship's velocity rotated by the
     * angle from loc to the ship's centre.
     */
    private void SpawnExp(CombatEngineAPI engine, ShipAPI ship,
            Vector2f loc, int size, float delayMulti, boolean ignoreBoost) {

        MissileAPI msl = (MissileAPI) engine.spawnProjectile(null, null, "ctb_erosion_effect", loc, ship.getFacing(), ship.getVelocity());
        CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
        ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), size);
        ai.setIgnoreBoost(ignoreBoost);
        ai.setDelayMulti(delayMulti);
        msl.setMissileAI(ai);
        Vector2f vel = new Vector2f(ship.getVelocity());
        VectorUtils.rotate(vel, VectorUtils.getAngle(loc, ship.getLocation()));
        msl.getVelocity().set(vel);
    }
}
