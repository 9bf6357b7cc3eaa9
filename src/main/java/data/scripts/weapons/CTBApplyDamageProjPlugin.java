/*
 * Deals damage queued for a projectile when it hits. A map in the shared custom data, under
 * CjyToolClass.ApplyDamageKey, pairs projectiles with CTBApplyDamageData. On a hit, the stored
 * amount, type, EMP, shield-pass flag, soft-flux flag and source go to engine.applyDamage at the
 * hit point. A missing map or entry does nothing.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.plugin.CTBApplyDamageData;

import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBApplyDamageProjPlugin implements OnHitEffectPlugin {
    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {

        Map<DamagingProjectileAPI, CTBApplyDamageData> damageData = (Map<DamagingProjectileAPI, CTBApplyDamageData>) CjyToolClass.getCustomData().get(CjyToolClass.ApplyDamageKey);
        if (damageData == null)
            return;
        CTBApplyDamageData dmg = damageData.get(projectile);
        if (dmg != null) {
            engine.applyDamage(target, point, dmg.getDamage(), dmg.getDamageType(), dmg.getEmpAmount(), dmg.isPassShields(), dmg.isDealsSoftFlux(), dmg.getSource());
            // Removing the entry makes the stored damage apply at most once per projectile and
            // stops the map from keeping spent projectiles.
            damageData.remove(projectile);
        }
    }
}
