// Stand-in for the game's Misc: the shared random, colours, distances, debris fields and the tokens of a rule's parameters.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.Random;

public class Misc {
    public static Random random = new Random();

    public static Color getTextColor() {
        return Color.WHITE;
    }

    public static Color getHighlightColor() {
        return Color.YELLOW;
    }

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

    /** A debris field terrain in the location, made from the params. */
    public static SectorEntityToken addDebrisField(LocationAPI location, DebrisFieldTerrainPlugin.DebrisFieldParams params, Random random) {
        return location.addTerrain("debris_field", params);
    }

    /** One word of a rule command's parameters. */
    public static class Token {
        public final String string;

        public Token(String string) {
            this.string = string;
        }
    }
}
