/*
 * Applies an extra EMP pulse when a proximity-fused projectile explodes. It reads the blast radius
 * from the explosionSpec in the projectile's behavior JSON and gathers the entities within that
 * radius of the explosion. Each ship or missile not owned by the projectile's owner is hit with
 * energy damage plus the projectile's EMP amount, credited to the projectile's source. Ships are
 * measured to their hull rather than their center, and missiles are struck at an engine.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;

import data.libs.CjyToolClass;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBSpawnEmpDamageExplosoinPlugin implements ProximityExplosionEffect {
    @Override
    public void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile) {
        // Without a behavior JSON there is no radius to read, so nothing is applied.
        if (originalProjectile.getProjectileSpec().getBehaviorJSON() == null) return;
        try {
            JSONObject json = originalProjectile.getProjectileSpec().getBehaviorJSON();
            json = json.getJSONObject("explosionSpec");
            int owner = originalProjectile.getOwner();
            float radius = (float) json.getDouble("radius");//算总伤范围的
            float coreradius = (float) json.getDouble("coreRadius");


            float emp = originalProjectile.getEmpAmount();
            // Nominal damage that carries the EMP; the missile branch sets it to the EMP amount.
            float dmg = 1;
            List<CombatEntityAPI> entities = CombatUtils.getEntitiesWithinRange(explosion.getLocation(), radius);
            for (Iterator<CombatEntityAPI> iter = entities.iterator(); iter.hasNext(); ) {
                CombatEntityAPI entity = iter.next();
                // Anything owned by the projectile's owner, and anything that is not a ship or
                // missile, is skipped.
                if ((entity == null) || (!(entity instanceof ShipAPI) && !(entity instanceof MissileAPI)) ||
                        (entity.getOwner() == owner))
                    continue;

                Vector2f point = entity.getLocation();
                if (point == null || explosion.getLocation() == null) continue;

                if (entity instanceof ShipAPI) {//舰船使用碰撞点来修正距离
                    // Uses the point on the ship's bounds along the line from the blast to its
                    // center; when no point is found, the ship is skipped.
                    point = CollisionUtils.getCollisionPoint(explosion.getLocation(), entity.getLocation(), entity);
                    if (point == null)
                        continue;
                    // Compares squared distances: radius 100 allows a hull point whose squared
                    // distance is up to 10000.
                    if (CjyToolClass.getDistanceSquared(explosion.getLocation(), point) > (radius * radius))
                        continue;
                }
                if (entity instanceof MissileAPI) {//导弹的话，判定发动机
                    dmg = emp;
                    // The first non-null engine becomes the hit point; with none, the missile's
                    // center is kept.
                    List<ShipEngineControllerAPI.ShipEngineAPI> engines = ((MissileAPI) entity).getEngineController().getShipEngines();
                    for (ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                        if (eng == null) continue;
                        point = new Vector2f(eng.getLocation());
                        break;
                    }
                }

                Global.getCombatEngine().applyDamage(entity, point, dmg, DamageType.ENERGY, emp,
                        false,
                        false,
                        originalProjectile.getSource());
            }
        } catch (JSONException ex) {
            // A missing explosionSpec, radius or coreRadius throws before the loop, so only this
            // error is logged and nothing is applied.
            Global.getLogger(this.getClass()).error("Failed");
        }
    }
}
