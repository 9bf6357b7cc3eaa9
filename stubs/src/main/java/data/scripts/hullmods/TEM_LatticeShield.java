// Stand-in for the Templars mod's lattice shield hull mod: the shield level of a ship, kept in its custom data, full until set.
package data.scripts.hullmods;

import com.fs.starfarer.api.combat.ShipAPI;

public class TEM_LatticeShield {
    private static final String KEY = "TEM_LatticeShield_level";

    public static float shieldLevel(ShipAPI ship) {
        Object level = ship.getCustomData().get(KEY);
        return level == null ? 1f : (Float) level;
    }
}
