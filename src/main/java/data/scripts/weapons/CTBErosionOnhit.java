/*
 * Turns a projectile's impact into an erosion effect. Hits from weapons whose id contains the
 * rgmissile, rgm_pod or fighter-torpedo strings only spawn a secondary damage projectile at the
 * hit point with the original velocity, then stop. Other hits choose how the effect attaches: to a
 * shield, to an entity at an offset, or in place when the target is a projectile or missile. They
 * then spawn an erosion missile steered by CTBErosionBallAI, with a count and damage set by the
 * source.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.ai.CTBErosionBallAI;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.awt.Color;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class CTBErosionOnhit implements OnHitEffectPlugin {

	public enum HitMode {
		FLY, SHIELD, ENTITY, STAY
	};

	@Override
	public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit,
			ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
		HitMode mode;

		Vector2f offset = null;

		// Weapon ids are matched by substring, so any id containing these strings qualifies.
		if (projectile.getWeapon() != null && (projectile.getWeapon().getId().contains("ctb_rgmissile")
				|| projectile.getWeapon().getId().contains("ctb_rgm_pod"))) {
			DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null,
					"ctb_erosion_damage2", point, projectile.getFacing(), projectile.getVelocity());
			// The spawned projectile's velocity is set to the original's components.
			proj2.getVelocity().set(projectile.getVelocity().getX(), projectile.getVelocity().getY());
			// The consumed projectile is taken out of proximity-fuse tracking.
			CTBProximityFuse.getInstance().removeProj(projectile);
			return;
		} else if (projectile.getWeapon() != null
				&& projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")) {
			DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null,
					"ctb_erosion_damage2", point, projectile.getFacing(), projectile.getVelocity());
			proj2.getVelocity().set(projectile.getVelocity().getX(), projectile.getVelocity().getY());
			// Fighter torpedoes double the secondary projectile's damage.
			proj2.getDamage().getModifier().modifyMult("CTBFighterMulti", 2f);
			return;
		}

		CombatEntityAPI tg;

		// shield modules count as a shield hit on their parent ship
		if (!shieldHit && target instanceof ShipAPI) {
			if (((ShipAPI) target).getVariant().hasHullMod("CTBShieldModuleMod")) {
				shieldHit = true;
				if (((ShipAPI) target).getParentStation() != null) {
					target = ((ShipAPI) target).getParentStation();
				}
			}
		}

		if (shieldHit) {
			// This traces from the hit point toward the target's centre. If the trace reaches the
			// hull of a normal ship, the effect attaches there, and a zero-damage arc is drawn
			// from the shield to that point. The target is cast to ShipAPI, so shield hits must
			// come from ships.
			Vector2f pt = CollisionUtils.getCollisionPoint(point, target.getLocation(), target);
			if (pt != null) {
				if (!((ShipAPI) target).getVariant().hasHullMod("CTBShieldModuleMod")) {
					mode = HitMode.ENTITY;

					engine.spawnEmpArc(projectile.getSource(), point, null, new SimpleEntity(pt), DamageType.ENERGY,
							0f, 0f, 100000f, null, 50f, new Color(229, 244, 252, 100),
							new Color(229, 244, 252, 255));

				} else {
					// A parent that itself carries the shield-module hullmod keeps the effect on
					// its shield at the original hit point.
					pt = point;
					mode = HitMode.SHIELD;

				}
			} else {
				pt = point;
				mode = HitMode.SHIELD;

			}
			tg = target;
			// The offset is stored relative to the target, so the AI can stay attached as the
			// target moves.
			offset = CjyToolClass.LocationToOffSet(target, pt);

		} else if (target instanceof DamagingProjectileAPI || target instanceof MissileAPI) {
			// The effect has no target to attach to and stays where it is.
			mode = HitMode.STAY;
			tg = null;
		} else {
			mode = HitMode.ENTITY;
			tg = target;
			offset = CjyToolClass.LocationToOffSet(target, point);
		}

		int num = 4;

		// Projectiles with no weapon roll the count: 10% give 8, 30% give 4 and 60% give 2.
		if (projectile.getWeapon() == null) {
			double r = Math.random();

			if (r > 0.9) {
				num = 8;
			} else if (r > 0.6) {
				num = 4;
			} else {
				num = 2;
			}

		} else if (projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")) {

			num = 2;
		}

		MissileAPI msl = (MissileAPI) engine.spawnProjectile(projectile.getSource(), projectile.getWeapon(),
				"ctb_erosion_effect", point, projectile.getFacing(), projectile.getVelocity());
		CTBErosionBallAI ai = new CTBErosionBallAI(msl, projectile.getSource());
		// Counts of 3–4 set 4000 damage and larger counts set 8000; a count of 2 keeps the spawned
		// missile's own damage.
		if (num > 2) {
			if(num <= 4) {
				msl.getDamage().setDamage(4000);
			}else {
				msl.getDamage().setDamage(8000);
			}
		}

		// The AI is initialised before being attached, so it starts with its target, mode and
		// offset.
		ai.init(tg, mode, offset, num);
		msl.setMissileAI(ai);
	}

}
