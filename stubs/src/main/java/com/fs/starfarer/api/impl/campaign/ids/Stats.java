// Stand-in for the game's stat ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Stats {
    /** The market's ground defenses bonus. */
    public static final String GROUND_DEFENSES_MOD = "ground_defenses_mod";
    /** Multiplies how fast a carrier's fighter replacement rate falls. */
    public static final String REPLACEMENT_RATE_DECREASE_MULT = "replacement_rate_decrease_mult";
    /** Multiplies how fast a carrier's fighter replacement rate recovers. */
    public static final String REPLACEMENT_RATE_INCREASE_MULT = "replacement_rate_increase_mult";
}
