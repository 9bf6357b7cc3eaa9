/*
 * Raises the range of a ship's ordinary guns while a friendly mark from the combat data plugin
 * sits ahead of them. Only the multiplier hook acts; the percent and flat hooks return neutral
 * values. getWeaponRangeMultMod filters out beams, missiles and the ctb_radar id, and picks the
 * bonus. It then asks hasLaserTarget to scan the plugin's targeting data for a location with the
 * same owner that is close enough and within ten degrees of the weapon's current facing.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBLaserWeaponRangeModifier implements WeaponRangeModifier {
    public static final int Range = 15;
    /**
     * Default multiplier, a 15% bonus; having CTBLaserTargetingMod as an s-mod or s-modded
     * built-in raises it to 1.25.
     */
    public static final float Range2 = 1.15f;

    public float getWeaponRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
        return 0;
    }

    public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
        if (weapon == null || ship == null) return 1;
        if (weapon.isBeam() || weapon.getType() == WeaponAPI.WeaponType.MISSILE) return 1;
        if ("ctb_radar".equals(weapon.getId())) return 1;

        float wRange = Range2;
        if (ship.getVariant().getSMods().contains("CTBLaserTargetingMod") || ship.getVariant().getSModdedBuiltIns().contains("CTBLaserTargetingMod"))
            wRange = 1.25f;

        if (Global.getCombatEngine() == null) return 1;

        // Uses the spec's base maximum range, so the search radius does not grow with the bonus it
        // grants.
        float range = weapon.getSpec().getMaxRange();

        int owner = ship.getOwner();
        Vector2f loc = weapon.getLocation();
        float angle = weapon.getCurrAngle();

        if (hasLaserTarget(range, owner, loc, angle)) return wRange;

        return 1;
    }

    public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        return 0;
    }

    public static boolean hasLaserTarget(float range, int owner, Vector2f weaponLoc, float weaponFac) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Set<String> targetList = dataplugin.getTargetingData().keySet();
        if (targetList.isEmpty()) return false;
        for (String k : targetList) {
            if (k == null) continue;

            Vector2f loc_;
            int o;

            loc_ = dataplugin.getTargetingData().get(k).getLocation();

            o = dataplugin.getTargetingData().get(k).getOwner();

            if (loc_ == null) continue;
            if (owner != o) continue;
            // Accepts marks within twice the base range, compared squared: a 600 range weapon
            // searches 1200 units, that is 1,440,000 squared.
            if (CjyToolClass.getDistanceSquared(weaponLoc, loc_) > (range * range * 2 * 2)) continue;


            float target_angle = VectorUtils.getAngle(weaponLoc, loc_) - weaponFac;
            target_angle = CjyToolClass.normalizeAngle(target_angle);

            // Bearing minus facing, after normalizeAngle, must lie strictly inside ±10 degrees;
            // the first match ends the scan.
            if (target_angle < 10 && target_angle > -10) {
                return true;
            }
        }
        return false;
    }
}
