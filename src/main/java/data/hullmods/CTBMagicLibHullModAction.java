/*
 * Thin wrapper that passes a hullmod removal straight to MagicLib's removeHullmodWithWarning; the
 * shown caller uses it only when CTBModPlugin.hasMagicLib is true.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.ShipVariantAPI;

import org.magiclib.util.MagicIncompatibleHullmods;

public class CTBMagicLibHullModAction {
    public static void removeHullmodWithWarning(ShipVariantAPI variant, String toRemove, String removeCause) {
        MagicIncompatibleHullmods.removeHullmodWithWarning(variant, toRemove, removeCause);
    }
}
