// Stand-in for MagicLib's MagicIncompatibleHullmods: removes the hull mod from the variant and records why.
package org.magiclib.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public class MagicIncompatibleHullmods {
    public static void removeHullmodWithWarning(ShipVariantAPI variant, String toRemove, String removeCause) {
        variant.removeMod(toRemove);
        Global.getLogger(MagicIncompatibleHullmods.class).info(toRemove + " removed from " + variant.getHullVariantId() + ": incompatible with " + removeCause);
    }
}
