/*
 * Multiplies the range of the weapons listed in weapons by 1.75 while the combat data plugin holds
 * a targeting entry owned by the ship's side in front of the weapon. It returns no change when the
 * engine is missing or paused, when the ship has the CTBNoLaserGuide hull mod, or for any other
 * weapon. hasLaserTarget does the scan, and the percent and flat modifiers are always zero.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBLGMWeaponRangeModifier implements WeaponRangeModifier {
  private static final Set<String> weapons = new HashSet<>();

  static {
    weapons.add("ctb_lgmissile");
    weapons.add("ctb_lgm_pod");
  }


  @Override
  public float getWeaponRangePercentMod(ShipAPI shipAPI, WeaponAPI weaponAPI) {
    return 0;
  }

  @Override
  public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
    if (weapon == null || ship == null) return 1;
    if (ship.getVariant().hasHullMod("CTBNoLaserGuide")) return 1;
    // Returning 1 while paused or outside combat means the bonus applies only while combat is
    // running.
    if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) return 1;
    float range = weapon.getSpec().getMaxRange();
    int owner = ship.getOwner();
    Vector2f loc = weapon.getLocation();
    float angle = weapon.getCurrAngle();
    boolean needSource = ship.getVariant().hasHullMod("CTBNoLaserGuide");
    if (weapons.contains(weapon.getId())) {
      if (hasLaserTarget(range, owner, loc, angle, needSource, ship)) {
        return 1.75f;
      } else {
        return 1f;
      }
    } else {
      return 1f;
    }
  }

  @Override
  public float getWeaponRangeFlatMod(ShipAPI shipAPI, WeaponAPI weaponAPI) {
    return 0;
  }


  /**
   * Scans every targeting entry and takes the first one on the same side that lies within 90
   * degrees of the weapon facing; when needSource is set, only entries created by the given ship
   * count.
   */
  public static boolean hasLaserTarget(float range, int owner, Vector2f weaponLoc, float weaponFac, boolean needSource, ShipAPI ship) {
    CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
    Set<String> targetList = dataplugin.getTargetingData().keySet();
    if (targetList.isEmpty()) return false;
    for (String k : targetList) {
      if (k == null) continue;
      CTBCombatDataPlugin.CTBTargetObj target = dataplugin.getTargetingData().get(k);
      Vector2f loc_ = target.getLocation();
      int o = target.getOwner();
      if (needSource && target.source != ship) continue;
      if (loc_ != null && owner == o) {
        // The angle is the direction to the target minus the weapon facing, e.g. facing 30 with
        // the target at 100 gives 70, and after normalizeAngle only offsets strictly between -90
        // and 90 count.
        float target_angle = VectorUtils.getAngle(weaponLoc, loc_) - weaponFac;
        target_angle = CjyToolClass.normalizeAngle(target_angle);
        if (target_angle < 90 && target_angle > -90) return true;
      }
    }
    return false;
  }
}
