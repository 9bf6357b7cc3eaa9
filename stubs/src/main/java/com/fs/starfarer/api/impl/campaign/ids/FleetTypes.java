// Stand-in for the game's fleet type ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class FleetTypes {
    public static final String BATTLESTATION = "battlestation";
    public static final String PATROL_SMALL = "patrolSmall";
}
