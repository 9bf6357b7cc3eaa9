package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Turns the weapon toward the ship's target, then the system target, then the cursor. If none is
 * usable, it turns toward the middle of the slot arc.
 */
public class CTBMotherCameraWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        //Do nothing if the ship is no longer alive.
        ShipAPI ship = weapon.getShip();
        if (!ship.isAlive()) {
            return;
        }

        //Default to the middle of the slot's arc
        float targetAngle = weapon.getSlot().computeMidArcAngle(weapon.getShip());
        //Get the ship's current target
        CombatEntityAPI target = weapon.getShip().getShipTarget();
        //If no ship target, use the target for the ship system (if AI piloted)
        if (target == null && ship.getShipAI() != null && ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
            // The custom flag value is cast to ShipAPI.
            target = (ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM);
        }

        //Find the location of our target, or fall back to the cursor
        Vector2f targetLocation;
        if (target != null) {
            targetLocation = target.getLocation();
        } else {
            targetLocation = ship.getMouseTarget();
        }
        //If a target or a cursor location exists and is within the slot's arc, aim at it
        if (targetLocation != null && Misc.isInArc(targetAngle, weapon.getSlot().getArc(), weapon.getLocation(), targetLocation)) {
            targetAngle = VectorUtils.getAngle(weapon.getLocation(), targetLocation);
        }

        float turn = weapon.getTurnRate();
        // A positive difference turns the weapon toward lower angles. Example: at 60 degrees per
        // second and amount 0.016, it steps 0.96 degrees and snaps once closer than that.
        float ang = CjyToolClass.normalizeAngle(weapon.getCurrAngle() - targetAngle);
        if (Math.abs(ang) < turn * amount) {
            weapon.setCurrAngle(targetAngle);
        } else if (ang > 0) {
            float angle = weapon.getCurrAngle() - turn * amount;
            weapon.setCurrAngle(angle);
        } else {
            float angle = weapon.getCurrAngle() + turn * amount;
            weapon.setCurrAngle(angle);
        }

    }
}
