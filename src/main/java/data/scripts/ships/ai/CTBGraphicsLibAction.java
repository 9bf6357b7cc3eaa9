/*
 * Asks the GraphicsLib destruction-effects plugin to suppress its effects for the ship.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.combat.ShipAPI;

import org.dark.graphics.plugins.ShipDestructionEffects;

public class CTBGraphicsLibAction {
    public static void suppressEffects(ShipAPI ship, boolean suppress, boolean oneFrame){
    	ShipDestructionEffects.suppressEffects(ship,true,false);
    }
}
