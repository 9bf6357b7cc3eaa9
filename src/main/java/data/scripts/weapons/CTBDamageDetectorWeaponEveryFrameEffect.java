/*
 * Extends the drone launcher effect: after the parent's per-frame logic, it decides each frame
 * whether this weapon fires. If the ship is a key in the armor repair checker's needRepairArmor or
 * needRepairWeapon map, it forces one frame of fire; otherwise it blocks fire for that frame. An
 * empty weapon, a paused engine or a dead ship leaves the parent's behaviour unchanged.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

public class CTBDamageDetectorWeaponEveryFrameEffect extends CTBRDroneLauncherEveryFrameEffect {

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        super.advance(amount, engine, weapon);

        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if (weapon.getAmmo() == 0) {
            return;
        }

        if (weapon.getShip() == null || weapon.getShip().isAlive() == false) {
            return;
        }

        if (needRepair(amount, weapon.getShip())) {
            // Both flags last one frame, so the decision is made again every frame from the
            // current checker contents.
            weapon.setForceFireOneFrame(true);
        } else {
            weapon.setForceNoFireOneFrame(true);
        }

    }

    float checktimer = 0.0f;

    /**
     * The result comes only from whether the ship is present as a key in either checker map;
     * amount is not used.
     */
    private boolean needRepair(float amount, ShipAPI ship) {
        return CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(ship)
                || CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(ship);
    }

}
