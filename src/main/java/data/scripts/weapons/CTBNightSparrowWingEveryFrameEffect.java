/*
 * Once the ship carries the "CTBTakeOff" custom data, swings the weapon from the ship's facing
 * toward 70 degrees at 60 degrees per second and then holds it there; weapons whose id contains
 * "_r" swing to -70 instead. The angle is kept per instance, starts at 0 and never returns.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

public class CTBNightSparrowWingEveryFrameEffect implements EveryFrameWeaponEffectPlugin {

    float currentAngle = 0;
    private static final float rate = 60;
    private static final int targetAngle = 70;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        if (engine == null || engine.isPaused()) {
            return;
        }

        if (weapon.getShip().getCustomData().containsKey("CTBTakeOff")) {
            int target = targetAngle;
            if (weapon.getId().contains("_r")) {
                target = -targetAngle;
            }
            // Example: after 0.5 s the offset is 30 degrees, and it reaches 70 after about 1.17 s,
            // where it is clamped.
            if (target > 0 && currentAngle < target) {
                currentAngle += amount * rate;
                if (currentAngle > target) {
                    currentAngle = target;
                }
            }
            if (target < 0 && currentAngle > target) {
                currentAngle -= amount * rate;
                if (currentAngle < target) {
                    currentAngle = target;
                }
            }
            float facing = weapon.getShip().getFacing() + currentAngle;
            facing = CjyToolClass.normalizeAngle(facing);
            weapon.setCurrAngle(facing);
        }

    }

}
