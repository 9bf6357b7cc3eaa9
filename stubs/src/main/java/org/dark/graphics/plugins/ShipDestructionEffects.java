// Stand-in for GraphicsLib's ShipDestructionEffects (renderer): draws nothing, so turning a ship's destruction effects off changes nothing.
package org.dark.graphics.plugins;

import com.fs.starfarer.api.combat.ShipAPI;

public class ShipDestructionEffects {
    public static void suppressEffects(ShipAPI ship, boolean suppress, boolean oneFrame) {
    }
}
