/*
 * Adds an extra damage pass whenever a projectile hits a ship, scaled by hull size. A shield hit
 * becomes damage that passes the shield, shrinking linearly with the hit point's distance from the
 * hull relative to a per-weapon penetration distance. A hull hit adds a fraction of the
 * projectile's damage as high explosive. onHit delegates to the public static staticOnHit, which
 * holds the logic.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.CollisionUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBHydraOnhitPlugin implements OnHitEffectPlugin {
    
    /**
     * POWER_MULT is the fraction of projectile damage that passes a shield; DEFAULT at 0 disables
     * the effect. PENETRATE_DIST maps weapon IDs to a distance, with DEFAULT_DIST as the fallback.
     */
    private static final Map<ShipAPI.HullSize,Float> POWER_MULT = new HashMap<>();
	private static final Map<String, Float> PENETRATE_DIST = new HashMap<>();
	private static final float DEFAULT_DIST = 25f;
	static {
	    POWER_MULT.put(ShipAPI.HullSize.DEFAULT, 0f);
	    POWER_MULT.put(ShipAPI.HullSize.FIGHTER, 1f);
	    POWER_MULT.put(ShipAPI.HullSize.FRIGATE, 0.5f);
	    POWER_MULT.put(ShipAPI.HullSize.DESTROYER, 0.4f);
	    POWER_MULT.put(ShipAPI.HullSize.CRUISER, 0.3f);
	    POWER_MULT.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.2f);

	    PENETRATE_DIST.put("ctb_irgm_pod", 50f);
    }

    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target,
					  Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
		staticOnHit(projectile, target, point, shieldHit, engine);
    }
    
    public static void staticOnHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, CombatEngineAPI engine) {
        
        if (projectile.getProjectileSpecId().equals("ctb_irgm_proj")) {
            // A projectile that has hit is removed from the proximity fuse's tracking.
            CTBProximityFuse.getInstance().removeProj(projectile);
        }
        
        if (target instanceof ShipAPI) {

            boolean passShield = false;
            ShipAPI ship = (ShipAPI) target;
        
            // A hull hit on a module that CTBModPlugin marks as a shield module is redirected to
            // the parent ship and treated as a shield hit.
            if (!shieldHit && CTBModPlugin.isCTBModuleShield(ship) && ship.getParentStation() != null) {
                ship = ship.getParentStation();
                shieldHit = true;
            }
            
            ShipAPI.HullSize hsize = ship.getHullSize();
            
            // mult is read before the fighter reclassification. A ship with the fighter collision
            // class therefore keeps its own hull-size multiplier, while the zero check and damage
            // type use FIGHTER.
            float mult = POWER_MULT.get(hsize);
            if (hsize != ShipAPI.HullSize.FIGHTER && ship.getCollisionClass() == CollisionClass.FIGHTER) {
                hsize = ShipAPI.HullSize.FIGHTER;
            }
            if (POWER_MULT.get(hsize) == 0f) {
                return;
            }
            
            float damage = projectile.getDamageAmount();
            
            DamageType damageType;
            
            if (shieldHit) {
                damage *= mult;
				float radius = DEFAULT_DIST;
				if (projectile.getWeapon() != null) {
					if(PENETRATE_DIST.containsKey(projectile.getWeapon().getId())) {
						radius = PENETRATE_DIST.get(projectile.getWeapon().getId());
					}
				}

				// The collision point is found on the hull along the line from the hit point
				// toward the ship's center, and its distance from the hit point is the range. When
				// no point is found, the shield radius is used instead.
				Vector2f point2 = CollisionUtils.getCollisionPoint(point, ship.getLocation(), ship);
				float range;
				if (point2 != null && point != null) {
		    		range = Misc.getDistance(point, point2);
				} else {
					range = ship.getShieldRadiusEvenIfNoShield();
				}

				// Example: 400 damage on a cruiser gives 400 × 0.3 = 120. With range 10 and radius
				// 50, the ratio is 0.2, so the result is 120 × 0.8 = 96 fragmentation.
				float ratio = range / radius;
				if (ratio >= 1f) { //命中点距船体超出穿透距离则无效
					return;
				} else {
					ratio = 1f - ratio;
				}

				damage *= ratio;
				if (damage > 0f) {
					passShield = true;
				} else {
					return;
				}
                
                if (hsize == ShipAPI.HullSize.FIGHTER) {
                    damageType = DamageType.ENERGY;
                } else {
                    damageType = DamageType.FRAGMENTATION;
                }
            } else {
                // Hull hits add half the damage (fighters) or a quarter (others) as high
                // explosive; 400 becomes 100 on a non-fighter.
                if (hsize == ShipAPI.HullSize.FIGHTER) {
                    damage *= 0.5f;
                } else {
                    damage *= 0.25f;
                }

                damageType = DamageType.HIGH_EXPLOSIVE;
            }
            
            // passShield reaches applyDamage as true only for the shield-derived damage.
            engine.applyDamage(ship, point, damage, damageType, 0f, passShield, false, projectile.getSource());
            
        }
    }

	/**
	 * Returns 0 when either point is null or the squared distance is at most 1. (0,0) to (3,4)
	 * gives 5, while (0,0) to (0.5,0.5) gives 0.
	 */
	public static float MathUtils_getDistanceAlt(Vector2f loc1, Vector2f loc2) {
		if ((loc1 == null) || (loc2 == null)) {
			return 0f;
		}
		float dx = loc1.x - loc2.x;
		float dy = loc1.y - loc2.y;
		if (dx * dx + dy * dy > 1f) {
			return (float) Math.hypot(dx, dy);
		}
		return 0f;
	}
}
