// Stand-in for the game's rank and post ids of people.
package com.fs.starfarer.api.impl.campaign.ids;

/**
 * Only some of the game's rank and post ids.
 */
public class Ranks {
    public static final String AGENT = "agent";
    public static final String CITIZEN = "citizen";
    public static final String CLONE = "clone";
    public static final String POST_ADMINISTRATOR = "administrator";
    public static final String POST_MERCENARY = "mercenary";
    public static final String POST_OFFICER = "officer";
    public static final String POST_UNKNOWN = "unknown";
    public static final String SPACE_CAPTAIN = "spaceCaptain";
    public static final String TERRORIST = "terrorist";
    public static final String UNKNOWN = "unknown";
}
