/*
 * Attaches a light to chosen projectiles as they are fired, but only when the shader library flag
 * is set. onFire looks up the projectile's spec id in a static table of size, intensity and fade
 * values. A match goes to CTBGraphicsLibAction.addProjOnfireLight; ids missing from the table get
 * no light.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.CTBModPlugin;

import java.util.HashMap;
import java.util.Map;

public class CTBAddLightOnfireEffect implements OnFireEffectPlugin {
    /**
     * Filled once in the static block and only read afterwards, so adding a lit projectile means
     * adding an entry there.
     */
    private static final Map<String, lightData> lights = new HashMap<>();

    // projectile id / lightData

    public static class lightData {
        /**
         * Passed together to the light helper. For example, ctb_chargesys_large uses size 200,
         * intensity 1.0 and fade 0.80.
         */
        final float size, intensity, fade;

        public lightData(float size, float intensity, float fade) {
            this.size = size;
            this.intensity = intensity;
            this.fade = fade;
        }

        public float getSize() {
            return size;
        }

        public float getIntensity() {
            return intensity;
        }

        public float getFade() {
            return fade;
        }
    }

    static {
        lights.put("ctb_chargesys_large", new lightData(200f, 1.0f, 0.80f));
        lights.put("CTBAddLightOnfireEffect", new lightData(80f, 1.0f, 0.5f));
    }

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        if (!CTBModPlugin.hasShaderLib) {
            return;
        }

        // A projectile with a null or empty spec id can't match a table key, so it returns with no
        // light.
        if (projectile.getProjectileSpecId() == null || projectile.getProjectileSpecId().isEmpty()) {
            return;
        }
        String projId = projectile.getProjectileSpecId();
        if (lights.containsKey(projId)) {
            lightData lightInfo = lights.get(projId);
            CTBGraphicsLibAction.addProjOnfireLight(projectile, weapon, engine, lightInfo);
        }
    }
}
