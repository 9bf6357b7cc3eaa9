/*
 * Adds a flat 200 to the ship's CTBMutableStats penetration modifier, keyed by the hull mod id,
 * once the ship is created.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.ships.CTBMutableStats;

public class CTBAPBuffForStationHullMod extends BaseHullMod {
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        CTBMutableStats stats = CTBMutableStats.getCTBMutableStats(ship);
        stats.getPenetrationFlatMod().modifyFlat(id, 200);
    }
}
