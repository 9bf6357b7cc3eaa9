// Stand-in for the game's industry ids.
package com.fs.starfarer.api.impl.campaign.ids;

/**
 * Industry ids and the spaceport spec tag; the game's class has more ids, such as refining and
 * waystation.
 */
public class Industries {
    public static final String BATTLESTATION = "battlestation";
    public static final String FARMING = "farming";
    public static final String HIGHCOMMAND = "highcommand";
    public static final String LIGHTINDUSTRY = "lightindustry";
    public static final String MEGAPORT = "megaport";
    public static final String MILITARYBASE = "militarybase";
    public static final String MINING = "mining";
    public static final String HEAVYINDUSTRY = "heavyindustry";
    public static final String ORBITALWORKS = "orbitalworks";
    public static final String PATROLHQ = "patrolhq";
    public static final String POPULATION = "population";
    public static final String SPACEPORT = "spaceport";
    /** Spec tag of the spaceports. */
    public static final String TAG_SPACEPORT = "spaceport";
}
