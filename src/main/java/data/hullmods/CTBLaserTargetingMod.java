/*
 * Hullmod that attaches a new CTBLaserWeaponRangeModifier listener to each ship it is applied to,
 * and supplies fixed description figures.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.weapons.listeners.CTBLaserWeaponRangeModifier;

public class CTBLaserTargetingMod extends BaseHullMod {
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ship.addListener(new CTBLaserWeaponRangeModifier());
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // The 15% figure here and the 25% S-mod figure are fixed text, not read from the listener.
        if (index == 0) return "15%";
        return null;
    }

    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "25%";
        return null;
    }
}
