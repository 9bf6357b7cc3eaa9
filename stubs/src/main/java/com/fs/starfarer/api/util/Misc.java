// Stand-in for the game's Misc: the shared random, the UI colours, debris fields and the tokens of a rule's parameters.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;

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
