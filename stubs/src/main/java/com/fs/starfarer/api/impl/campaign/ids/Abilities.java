// Stand-in for the game's ability ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Abilities {
    public static final String TRANSPONDER = "transponder";
}
