// Stand-in for MagicLib's MagicUI (renderer): keeps the last HUD bar given per ship and the last interface bar per key, draws nothing.
package org.magiclib.util;

import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class MagicUI {
    public record HudBar(float fill, Color innerColor, Color borderColor, float secondFill, String bottomText, String topText, boolean offset) {
    }

    public record InterfaceBar(ShipAPI ship, float fill, Color innerColor, Color borderColor, float secondFill, String text, int number) {
    }

    private static final Map<ShipAPI, HudBar> hudBars = new HashMap<>();
    private static final Map<String, InterfaceBar> interfaceBars = new HashMap<>();

    public static void drawHUDStatusBar(ShipAPI ship, float fill, Color innerColor, Color borderColor, float secondFill, String bottomText, String topText, boolean offset) {
        hudBars.put(ship, new HudBar(fill, innerColor, borderColor, secondFill, bottomText, topText, offset));
    }

    public static void drawInterfaceStatusBar(ShipAPI ship, String key, float fill, Color innerColor, Color borderColor, float secondFill, String text, int number) {
        interfaceBars.put(key, new InterfaceBar(ship, fill, innerColor, borderColor, secondFill, text, number));
    }

    /** Host side: the last HUD bar of a ship, or null. */
    public static HudBar getHudBar(ShipAPI ship) {
        return hudBars.get(ship);
    }

    /** Host side: the last interface bar of a key, or null. */
    public static InterfaceBar getInterfaceBar(String key) {
        return interfaceBars.get(key);
    }
}
