/*
 * Reports whether a ship fitted with tem_latticeshield has a lattice shield level above zero;
 * ships without it report false.
 */
package data.libs;

import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.hullmods.TEM_LatticeShield;

public class CjyToolClass_Templars {
    public static boolean isLatticeShieldEnable(ShipAPI target) {
        if (target.getVariant().hasHullMod("tem_latticeshield")) {
            return TEM_LatticeShield.shieldLevel(target) > 0f;
        }
        return false;
    }


}
