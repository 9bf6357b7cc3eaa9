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

    /** The colour a fraction of the way from one colour to the other. */
    public static Color interpolateColor(Color from, Color to, float progress) {
        return new Color(Math.round(from.getRed() + (to.getRed() - from.getRed()) * progress),
                Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * progress),
                Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * progress),
                Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * progress));
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).length();
    }
}
