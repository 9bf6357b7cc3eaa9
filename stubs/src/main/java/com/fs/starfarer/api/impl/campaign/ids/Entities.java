// Stand-in for the game's custom entity type ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Entities {
    public static final String WRECK = "wreck";
}
