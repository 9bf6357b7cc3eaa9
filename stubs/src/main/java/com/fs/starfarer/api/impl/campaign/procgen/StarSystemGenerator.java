// Stand-in for the game's StarSystemGenerator: the shared random of system generation, the kinds of system, and its small helpers.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Random;

public class StarSystemGenerator {
    public static Random random = new Random();

    public enum StarSystemType {
        SINGLE, BINARY_CLOSE, BINARY_FAR, TRINARY_2CLOSE, TRINARY_1CLOSE_1FAR, TRINARY_2FAR, NEBULA
    }

    /** A random radius from min to max. */
    public static float getRadius(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }

    /** A random colour between the two. */
    public static Color getColor(Color min, Color max) {
        return Misc.interpolateColor(min, max, random.nextFloat());
    }
}
