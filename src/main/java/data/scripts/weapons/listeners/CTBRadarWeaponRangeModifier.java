/*
 * Adds flat base range to listed weapon ids while the ship has a working radar. addListenerTo
 * keeps one instance per ship, and addWeapon registers radar mounts into it.
 * getWeaponBaseRangeFlatMod scans those mounts on each call, dropping any whose ship is gone or
 * dead, and grants the RANGE_MAP bonus only if one is enabled and in an autofiring group.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CTBRadarWeaponRangeModifier implements WeaponBaseRangeModifier {
    /**
     * Maps weapon id to the flat range added; ctb_hydra gains 500 units, and ids not in the map
     * gain nothing.
     */
    public static final Map<String, Float> RANGE_MAP = new HashMap<>();

    static {
        RANGE_MAP.put("ctb_chain_fourfoldac", 200f);
        RANGE_MAP.put("ctb_chain_fourfoldac_msl", 200f);
        RANGE_MAP.put("ctb_chain_dualac", 150f);
        RANGE_MAP.put("ctb_chain_dualac_msl", 150f);
        RANGE_MAP.put("ctb_hydra", 500f);
        RANGE_MAP.put("ctb_chain_ac", 100f);
    }

    private final Set<WeaponAPI> weapons = new HashSet<>();

    /**
     * Returns the listener already on the ship when present, so repeated setup calls share one
     * radar set.
     */
    public static CTBRadarWeaponRangeModifier addListenerTo(ShipAPI ship) {
        if (!ship.hasListenerOfClass(CTBRadarWeaponRangeModifier.class)) {
            CTBRadarWeaponRangeModifier listener = new CTBRadarWeaponRangeModifier();
            ship.addListener(listener);
            return listener;
        } else
            return ship.getListeners(CTBRadarWeaponRangeModifier.class).get(0);
    }

    public void addWeapon(WeaponAPI weapon) {
        weapons.add(weapon);
    }

    public float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
        return 0;
    }

    public float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
        return 1;
    }

    public float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
        boolean hasRadar = false;
        for (Iterator<WeaponAPI> iter = weapons.iterator(); iter.hasNext();) {
            WeaponAPI radar = iter.next();

            // Removing through the iterator avoids a ConcurrentModificationException while pruning
            // entries.
            if (radar == null || radar.getShip() == null || !radar.getShip().isAlive()) {
                iter.remove();
                continue;
            }

            if (radar.isDisabled()) continue;

            if (!radar.getShip().getWeaponGroupFor(radar).isAutofiring()) continue;

            hasRadar = true;

            // One qualifying radar is enough.
            break;
        }

        if (!hasRadar) return 0;

        if (RANGE_MAP.containsKey(weapon.getId())) return RANGE_MAP.get(weapon.getId());

        return 0;
    }
}
