// Stand-in for MagicLib's MagicUI (renderer): keeps the last HUD bar given per ship, draws nothing.
package org.magiclib.util;

import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class MagicUI {
    public record HudBar(float fill, String bottomText, String topText) {
    }

    private static final Map<ShipAPI, HudBar> hudBars = new HashMap<>();

    public static void drawHUDStatusBar(ShipAPI ship, float fill, Color innerColor, Color borderColor, float secondFill, String bottomText, String topText, boolean offset) {
        hudBars.put(ship, new HudBar(fill, bottomText, topText));
    }

    public static void drawInterfaceStatusBar(ShipAPI ship, String key, float fill, Color innerColor, Color borderColor, float secondFill, String text, int number) {
    }

    /** Host side: the last HUD bar of a ship, or null. */
    public static HudBar getHudBar(ShipAPI ship) {
        return hudBars.get(ship);
    }
}
