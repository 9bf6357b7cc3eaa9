/*
 * Spawns a GraphicsLib ripple distortion where a shot strikes a shield, scaled by the hit's
 * strength. The damage is normalized by damage type and skipped below 25. It is then turned into a
 * duration and a size, used for two ripples from the same point: a strong one on the arc facing
 * direction and a weak one on the rest of the circle.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.combat.DamageType;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;
import org.dark.shaders.util.ShaderLib;
import org.lwjgl.util.vector.Vector2f;

public class CTBGraphicsLibAction {
    public static void createHitRipple(Vector2f location, Vector2f velocity, float damage, DamageType type, float direction, float shieldRadius) {
        // Nothing is drawn unless both shaders and buffers are allowed.
        if (ShaderLib.areShadersAllowed() && ShaderLib.areBuffersAllowed()) {
            float dam = damage / type.getShieldMult();
            // Fragmentation replaces the shield-multiplier result entirely: 200 damage gives dam
            // 50, and anything under 100 falls below the cutoff.
            if (type == DamageType.FRAGMENTATION) {
                dam = damage * 0.25f;
            }
            if (type == DamageType.HIGH_EXPLOSIVE) {
                dam *= 0.5f;
            }
            if (type == DamageType.KINETIC) {
                dam *= 2f;
            }
            if (dam < 25f) {
                return;
            }

            // Example: dam 50 gives time of about 0.27 and size of about 55, so the frame rate set
            // below is about 225.
            float time = 0.1f * (float) Math.pow(dam, 0.25f);

            float size = 15f * (float) Math.pow(dam, 0.3333333);

            float ratio = Math.min(size / shieldRadius, 1f);
            // ratio is capped at 1, so the half-arc sizeMax runs from 90 degrees for tiny hits
            // down to about 75.5 for ripples as large as the shield.
            float sizeMax = 90f - (20f * 72.7068f / 100f * ratio);

            float arcStart1 = direction - sizeMax;
            // Each end wraps into 0 to 360: direction 350 with sizeMax 80 gives the arc 270 to 70.
            if (arcStart1 < 0) {
                arcStart1 += 360f;
            }
            float arcEnd1 = direction + sizeMax;
            if (arcEnd1 >= 360f) {
                arcEnd1 -= 360f;
            }

            // Start and end are swapped for the second ripple, so it covers the part of the circle
            // the first one leaves out.
            float arcStart2 = direction + sizeMax;
            if (arcStart2 >= 360f) {
                arcStart2 -= 360f;
            }
            float arcEnd2 = direction - sizeMax;
            if (arcEnd2 < 0) {
                arcEnd2 += 360f;
            }


            RippleDistortion ripple;

            ripple = new RippleDistortion(location, velocity);
            ripple.setSize(size);
            ripple.setIntensity(size * 0.3f);
            ripple.setFrameRate(60f / time);
            ripple.fadeInSize(time * 1.2f);
            ripple.fadeOutIntensity(time);
            ripple.setSize(size * 0.2f);
            ripple.setArc(arcStart1, arcEnd1);
            DistortionShader.addDistortion(ripple);

            ripple = new RippleDistortion(location, velocity);
            ripple.setSize(size);
            ripple.setIntensity(size * 0.075f);
            ripple.setFrameRate(60f / time);
            ripple.fadeInSize(time * 1.2f);
            ripple.fadeOutIntensity(time);
            ripple.setSize(size * 0.2f);
            ripple.setArc(arcStart2, arcEnd2);
            DistortionShader.addDistortion(ripple);

        }
    }
}
