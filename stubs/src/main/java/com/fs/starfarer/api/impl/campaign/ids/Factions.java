// Stand-in for the game's faction ids, and the faction custom keys the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

/**
 * Faction ids and one faction custom key; the game's class has more factions, such as the Luddic
 * Church.
 */
public class Factions {
    public static final String CUSTOM_PIRATE_BEHAVIOR = "pirateBehavior";
    public static final String DIKTAT = "sindrian_diktat";
    public static final String HEGEMONY = "hegemony";
    public static final String INDEPENDENT = "independent";
    public static final String MERCENARY = "mercenary";
    public static final String NEUTRAL = "neutral";
    public static final String PERSEAN = "persean";
    public static final String PIRATES = "pirates";
    public static final String PLAYER = "player";
    public static final String REMNANTS = "remnant";
    public static final String SCAVENGERS = "scavengers";
    public static final String TRITACHYON = "tritachyon";
}
