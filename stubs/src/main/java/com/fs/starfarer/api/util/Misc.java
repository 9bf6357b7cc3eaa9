// Stand-in for the game's Misc: the utility members the mod calls.
package com.fs.starfarer.api.util;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.Random;

public class Misc {
    public static Random random = new Random();

    /** The colour with its alpha multiplied by the factor. */
    public static Color scaleAlpha(Color color, float factor) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, Math.round(color.getAlpha() * factor))));
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).length();
    }
}
