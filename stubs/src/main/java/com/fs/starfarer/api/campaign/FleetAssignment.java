// Stand-in for the game's fleet assignment kinds.
package com.fs.starfarer.api.campaign;

public enum FleetAssignment {
    ORBIT_AGGRESSIVE, ORBIT_PASSIVE, HOLD, INTERCEPT, GO_TO_LOCATION, GO_TO_LOCATION_AND_DESPAWN;

    /** Done on reaching the target (the others last their full time). */
    public boolean endsOnArrival() {
        return this == GO_TO_LOCATION || this == GO_TO_LOCATION_AND_DESPAWN;
    }
}
