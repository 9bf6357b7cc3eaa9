// Stand-in for the game's terrain type ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Terrain {
    public static final String MAGNETIC_FIELD = "magnetic_field";
}
