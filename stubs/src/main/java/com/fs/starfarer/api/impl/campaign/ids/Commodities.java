// Stand-in for the game's commodity ids.
package com.fs.starfarer.api.impl.campaign.ids;

/**
 * Commodity id strings; the game's class holds many more, such as crew and marines.
 */
public class Commodities {
    public static final String ALPHA_CORE = "alpha_core";
    public static final String BETA_CORE = "beta_core";
    public static final String FOOD = "food";
    public static final String FUEL = "fuel";
    public static final String HEAVY_MACHINERY = "heavy_machinery";
    public static final String METALS = "metals";
    public static final String ORE = "ore";
    public static final String ORGANICS = "organics";
    public static final String RARE_METALS = "rare_metals";
    public static final String RARE_ORE = "rare_ore";
    public static final String SUPPLIES = "supplies";
    public static final String VOLATILES = "volatiles";
    public static final String WATER = "water";
}
