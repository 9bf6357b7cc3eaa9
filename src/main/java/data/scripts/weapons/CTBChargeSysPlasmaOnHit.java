/*
 * Adds on-hit effects to plasma projectiles. A hit counts as a shield hit when it really hit
 * shields or when CTBModPlugin marks the target as a CTB module shield. Such a hit deals an extra
 * half of damage plus EMP as energy damage. It then spawns nebula puffs whose count, size and
 * length depend on the projectile spec id. Fading projectiles get no effect at all.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBChargeSysPlasmaOnHit implements OnHitEffectPlugin {

    private static final Color smokeColor = new Color(255, 150, 150, 200);
    private static final Color particleColor = new Color(255, 150, 150, 200);

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target,
            Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult,
            CombatEngineAPI engine) {

        if (projectile.isFading()) {
            return;
        }
        if (target instanceof ShipAPI) {
            ShipAPI shipTarget = (ShipAPI) target;
            // Module shields are treated like real shields, so these targets also take the bonus
            // below.
            if (!shieldHit && CTBModPlugin.isCTBModuleShield((ShipAPI) target)) {
                shieldHit = true;
            }
            if (shieldHit) {
                // For example, 200 damage and 100 EMP give 150 extra energy damage, applied with
                // no EMP, without bypassing shields, as soft flux, and credited to the
                // projectile's source.
                float damage = projectile.getDamageAmount() + projectile.getEmpAmount();
                damage *= 0.5f;
                engine.applyDamage(target, point, damage, DamageType.ENERGY, 0, false, true,
                        projectile.getSource());
            }
        }
        // "ctb_chargesys_aa" gives one puff of size 30 lasting 0.5; "ctb_chargesys_large" gives
        // three of size 40 lasting 1.5. Any other spec id gets no puffs, including on non-ship
        // targets.
        if (projectile.getProjectileSpecId().equals("ctb_chargesys_aa")) {
            spawnNebulaParticle(engine, 1, 30, 2, point, 0.5f, new Vector2f(0, 0));
        } else if (projectile.getProjectileSpecId().equals("ctb_chargesys_large")) {
            spawnNebulaParticle(engine, 3, 40, 4, point, 1.5f, new Vector2f(0, 0));
        }
    }

    /**
     * A single particle sits exactly on location; with more than one, each is put at a random
     * point within 30 units. Each particle is passed duration * 0.25 and 0 before the full
     * duration.
     */
    private static void spawnNebulaParticle(CombatEngineAPI engine,
            int num, float sizeMin, float endSizeMult,
            Vector2f location, float duration, Vector2f velocity) {

        for (int i = 0; i < num; i++) {
            Vector2f loc = location;
            if (num > 1) {
                loc = MathUtils.getRandomPointInCircle(location, 30f);
            }
            engine.addSwirlyNebulaParticle(loc, velocity,
                    sizeMin, endSizeMult, duration * 0.25f, 0, duration, smokeColor, false);

        }
    }

    /**
     * With more than one particle, each is placed 10 units from location at a random angle; a
     * single particle stays on location.
     */
    private static void spawnSmoothParticle(CombatEngineAPI engine,
            int num, float size, float brightness,
            Vector2f location, float duration, Vector2f velocity) {
        Vector2f vel;
        for (int i = 0; i < num; i++) {
            float angle;
            Vector2f loc = location;
            if (num > 1) {
                angle = CjyToolClass.normalizeAngle((float) Math.random() * 360);
                loc = MathUtils.getPoint(location, 10, angle);
                vel = VectorUtils.getDirectionalVector(location, loc);
                vel.scale(0.75f + (float) Math.random() * 0.5f);
            }
            engine.addSmoothParticle(loc, velocity,
                    size, brightness, duration, duration, particleColor
            );

        }
    }
}
