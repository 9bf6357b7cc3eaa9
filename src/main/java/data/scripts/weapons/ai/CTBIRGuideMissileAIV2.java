/*
 * Steers an infrared-guided missile with a CTBIRGuideObj seeker taken from the launching weapon's
 * effect plugin. Each unpaused frame it advances the seeker with the missile's position, facing
 * and speed. It then flies toward the seeker's aim point, leading by the target's velocity, or
 * flies straight when nothing is locked. Whenever the seeker holds no target or a friendly one,
 * the collision class switches once to a friendly-fire variant, which also decides whether the
 * proximity-fuse blast can hit friendlies. Every removal path here marks the seeker done.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import data.scripts.CTBModPlugin;
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffectV2;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

public class CTBIRGuideMissileAIV2 extends CTBBaseMissile {

    private final float maxTime;
    boolean targetlost = false;
    final CTBIRGuideObj guide;
    private static final float VELOCITY_DAMPING_FACTOR = 0.1F;
    private static final float FOVMin = 2;

    public CTBIRGuideMissileAIV2(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
        maxTime = missile.getSpec().getMaxFlightTime();

        // The cast assumes the weapon's effect plugin is the V2 IR launcher effect and that shoot
        // returns a CTBIRGuideObj.
        CTBIRGuideMissileLauncherEveryFrameEffectV2 weap = (CTBIRGuideMissileLauncherEveryFrameEffectV2) missile.getWeapon().getEffectPlugin();
        guide = (CTBIRGuideObj) weap.shoot(missile.getWeapon());
        // fastInit sets init to -1, so the first advance already counts toward a target update
        // instead of waiting out the one-second delay.
        guide.fastInit();
        // A missile launched with no lock, or locked onto its own side, becomes friendly-fire
        // capable at once.
        if (guide.lockedTarget == null || guide.lockedTarget.getOwner() == missile.getOwner()) {
            if (guide.lockedTarget == null) {
                targetlost = true;
            }
            setFF();
        }

        // The fuse's friendly-fire flag is read after setFF, so it reflects the class chosen at
        // launch.
        CTBProximityFuse.getInstance().addProj(missile,
                missile.getSpec().getExplosionSpec().getRadius(), 0f,
                missile.getSpec().getExplosionSpec().getCoreRadius(),
                missile.getCollisionClass() == CollisionClass.MISSILE_FF, 1f, new CTBProximityFuse.CTBProximityFuseAction() {
                    @Override
                    public void action(DamagingProjectileAPI proj) {
                        CombatEngineAPI engine = Global.getCombatEngine();
                        MissileAPI missile = (MissileAPI) proj;
                        DamagingExplosionSpec spec = missile.getSpec().getExplosionSpec().clone();
                        guide.setDone();
                        // Only a missile already in a friendly-fire class gets a PROJECTILE_FF
                        // blast, letting the explosion damage friendly ships.
                        if (missile.getCollisionClass() == CollisionClass.MISSILE_FF
                                || missile.getCollisionClass() == CollisionClass.PROJECTILE_FF
                                || missile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_FF) {
                            spec.setCollisionClass(CollisionClass.PROJECTILE_FF);
                            spec.setCollisionClassByFighter(CollisionClass.PROJECTILE_FIGHTER);
                        }
                        DamagingProjectileAPI exp = engine.spawnDamagingExplosion(spec, missile.getSource(), missile.getLocation(), true);
                        exp.setOwner(100);
                        engine.removeEntity(missile);
                    }
                });
        if (Global.getSettings().isDevMode() || CTBModPlugin.showIRMslFOVLine) {
            guide.showFOVRender();
        }
    }

    boolean sucide = false;

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }
        // don't bother with any checks if the game is paused
        if (engine.isPaused()) {
            return;
        }
        if (missile.didDamage() || missile.isExpired() || !engine.isEntityInPlay(missile)) {
            return;
        }

        // Past the spec's max flight time the missile blows up with its own explosion spec.
        // Erosion projectiles also spawn a follow-up projectile with the same velocity. The
        // missile then leaves the fuse list and releases the seeker before it is removed.
        if (sucide || missile.getElapsed() > maxTime) {
            engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(), launchingShip, missile.getLocation());
            if (missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj")) {
                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null, "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                proj2.getVelocity().set(missile.getVelocity().getX(), missile.getVelocity().getY());
            }
            CTBProximityFuse.getInstance().removeProj(missile);
            guide.setDone();
            engine.removeEntity(missile);
            return;
        }

        // A null target location and ignoreRate false make the seeker reselect only on its own
        // update timer.
        guide.advance(amount, null, false, missile.getLocation(), missile.getFacing(), missile.getVelocity(), missile.getMaxSpeed());

        if (guide.lockedTarget == null) {
            flyStraight(2);
        } else {
            if (guide.aimTargetLocation != null) {
                // The third argument shrinks with flight time: 1.5 at launch, 0.5 at 0.5 s, and
                // clamped at 0.1 from 0.7 s on.
                CTBflytotargetV2(guide.aimTargetLocation, guide.lockedTarget.getVelocity(), Math.max(0.1f, 1.5f - 2 * missile.getFlightTime()), 80, 100, true, true);
            } else {
                flyStraight(2);
            }
        }
        // The switch is one-way: once FF is set, the missile stays friendly-fire capable even if
        // it reacquires an enemy.
        if (!FF) {
            if (guide.lockedTarget == null || guide.lockedTarget.getOwner() == missile.getOwner()) {
                setFF();
            }
        }
    }

    boolean FF = false;

    /**
     * Maps each no-friendly-fire class to its friendly-fire counterpart, and PROJECTILE_FIGHTER
     * also to PROJECTILE_FF; the checks run in sequence, but no class set by one check matches a
     * later one.
     */
    private void setFF() {
        FF = true;
        if (missile.getCollisionClass() == CollisionClass.HITS_SHIPS_ONLY_NO_FF) {
            missile.setCollisionClass(CollisionClass.HITS_SHIPS_ONLY_FF);
        }
        if (missile.getCollisionClass() == CollisionClass.MISSILE_NO_FF) {
            missile.setCollisionClass(CollisionClass.MISSILE_FF);
        }
        if (missile.getCollisionClass() == CollisionClass.PROJECTILE_NO_FF || missile.getCollisionClass() == CollisionClass.PROJECTILE_FIGHTER) {
            missile.setCollisionClass(CollisionClass.PROJECTILE_FF);
        }
    }
}
