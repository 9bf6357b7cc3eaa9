/*
 * Static pass-throughs to MagicLib's MagicUI status-bar drawing, so callers reach the HUD and
 * interface bars through this class; every argument is forwarded unchanged.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

import org.magiclib.util.MagicUI;

public class CTBEnergyCoreMagicLib {
    public static void drawHUDStatusBar(ShipAPI ship, final float fill, final Color innerColor,final Color borderColor, final float secondFill, final String botText, final String topText, final boolean offset) {
        MagicUI.drawHUDStatusBar(ship,fill,innerColor,borderColor,secondFill,botText,topText,offset);
    }
    public static void drawInterfaceStatusBar(ShipAPI ship, final String key, final float fill, final Color innerColor,final Color borderColor, final float secondFill, final String overText, final int progress) {
        MagicUI.drawInterfaceStatusBar(ship,key,fill,innerColor,borderColor,secondFill,overText,progress);
    }
}
