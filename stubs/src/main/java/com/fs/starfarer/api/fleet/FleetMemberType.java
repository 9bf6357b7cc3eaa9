// Stand-in for the game's FleetMemberType.
package com.fs.starfarer.api.fleet;

public enum FleetMemberType {
    SHIP, FIGHTER_WING
}
