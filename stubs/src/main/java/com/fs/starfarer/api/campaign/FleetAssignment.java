// Stand-in for the game's fleet assignment kinds.
package com.fs.starfarer.api.campaign;

public enum FleetAssignment {
    ORBIT_AGGRESSIVE
}
