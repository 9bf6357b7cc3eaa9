/*
 * Reports whether a ship carrying the HSI_Halo hull mod still has shield left, by summing the
 * shield's current and extra values; any other ship reports false.
 */
package data.libs;

import com.fs.starfarer.api.combat.ShipAPI;

import data.hullmods.HSITurbulanceShieldListenerV2;

public class CjyToolClass_HSI {
    public  static boolean isHSIShieldEnable(ShipAPI target) {
        if(target.getVariant().hasHullMod("HSI_Halo")) {
            HSITurbulanceShieldListenerV2 h = HSITurbulanceShieldListenerV2.getInstance(target);
            return h.getShield().getCurrent() + h.getShield().getExtra() > 0;
        }
        return false;
    }
}
