// Stand-in for the game's magnetic field generator: the colours a generated field and its aurora may take.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.awt.Color;

public class MagFieldGenPlugin {
    /** A field's own colour: blue, violet or teal, faint. */
    public static Color[] baseColors = {
            new Color(60, 60, 200, 80),
            new Color(120, 50, 180, 80),
            new Color(40, 150, 150, 80),
    };

    /** Each entry is one aurora's colours, in order: cold, green, warm. */
    public static Color[][] auroraColors = {
            {Color.BLUE, Color.CYAN, Color.WHITE},
            {Color.GREEN, Color.CYAN, Color.BLUE},
            {Color.MAGENTA, Color.PINK, Color.ORANGE},
    };
}
