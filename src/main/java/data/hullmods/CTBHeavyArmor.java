/*
 * Hullmod that adds a flat 1 to the ship's armor hardness multiplier kept in CTBMutableStats after
 * ship creation.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.ships.CTBMutableStats;

public class CTBHeavyArmor extends BaseHullMod {
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        CTBMutableStats.getCTBMutableStats(ship).getArmorHardnessMult().modifyFlat(id,1f);
    }
}
