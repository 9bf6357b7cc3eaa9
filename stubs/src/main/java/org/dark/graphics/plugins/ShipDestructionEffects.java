// Stand-in for GraphicsLib's ShipDestructionEffects (renderer): keeps which ships have their destruction effects turned off, draws nothing.
package org.dark.graphics.plugins;

import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

public class ShipDestructionEffects {
    /** Ship to whether it is for one frame only. */
    private static final Map<ShipAPI, Boolean> suppressed = new HashMap<>();

    public static void suppressEffects(ShipAPI ship, boolean suppress, boolean oneFrame) {
        if (suppress) suppressed.put(ship, oneFrame);
        else suppressed.remove(ship);
    }
}
