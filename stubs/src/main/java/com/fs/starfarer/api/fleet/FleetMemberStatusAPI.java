// Stand-in for the game's fleet member status: how much of its hull a fleet member has (1 is whole) and its repair.
package com.fs.starfarer.api.fleet;

public class FleetMemberStatusAPI {
    private float hullFraction = 1f;

    public float getHullFraction() {
        return hullFraction;
    }

    /** Host side: the hull left after a battle. */
    public void setHullFraction(float hullFraction) {
        this.hullFraction = Math.max(0f, Math.min(1f, hullFraction));
    }

    public boolean needsRepairs() {
        return hullFraction < 1f;
    }

    /** Repairs that fraction of the hull, up to whole. */
    public void repairFraction(float fraction) {
        setHullFraction(hullFraction + fraction);
    }
}
