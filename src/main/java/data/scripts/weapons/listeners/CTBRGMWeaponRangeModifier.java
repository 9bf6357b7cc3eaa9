/*
 * Quadruples the range of the two radar-guided missile ids while the combat data plugin holds a
 * radar target they could hit. getWeaponRangeMultMod returns neutral outside combat or while
 * paused. hasRadarTarget accepts an entry only if it belongs to another owner, is valid itself, is
 * accepted by CTBRadarMissileWeaponAI for the weapon's projectile range, and passes shouldFire
 * with 30.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponRangeModifier;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.weapons.ai.CTBRadarMissileWeaponAI;

import java.util.HashSet;
import java.util.Set;

public class CTBRGMWeaponRangeModifier implements WeaponRangeModifier {

    private static final Set<String> weapons = new HashSet<>();

    static {
        weapons.add("ctb_rgmissile");
        weapons.add("ctb_rgm_pod");
    }

    public float getWeaponRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
        return 0;
    }

    public float getWeaponRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
        if (weapon == null || ship == null) return 1;

        if (Global.getCombatEngine() == null || Global.getCombatEngine().isPaused()) return 1;

        // The id test runs first, so the radar scan happens only for listed weapons; a 1000 range
        // pod with a target reaches 4000.
        if (weapons.contains(weapon.getId()) && hasRadarTarget(weapon)) return 4;

        return 1;
    }

    public float getWeaponRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        return 0;
    }

    public static boolean hasRadarTarget(WeaponAPI weap) {
        for (CTBCombatDataPlugin.CTBRadarTargetData d : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
            if (d.targetOwner != weap.getShip().getOwner() && d.isValidTarget() && CTBRadarMissileWeaponAI.isValidTarget(d, weap, CjyToolClass.getProjectileRange(weap)) && CTBRadarMissileWeaponAI.shouldFire(d.getLocation(), weap, 30)) {
                return true;
            }
        }
        return false;
    }
}
