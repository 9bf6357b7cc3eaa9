// Stand-in for the game's repair tracker: keeps a fleet member's combat readiness, its maximum (from the member's stats), mothball state (its repairs are never suspended here), and repairs its hull.
package com.fs.starfarer.api.fleet;

public class RepairTrackerAPI {
    /** The maximum combat readiness of a ship whose stats change nothing (70%, as combat starts ships at; the mod's hull mods multiply it, so it is not 0). */
    public static final float MAX_CR = 0.7f;
    private float cr;
    private boolean mothballed, suspendRepairs;
    private final FleetMemberStatusAPI status;
    private final FleetMemberAPI member;

    /** Host side: the tracker of the member with that status. */
    public RepairTrackerAPI(FleetMemberAPI member, FleetMemberStatusAPI status) {
        this.member = member;
        this.status = status;
    }

    /** How far repaired the ship is: its hull fraction (1 is whole). */
    public float computeRepairednessFraction() {
        return status.getHullFraction();
    }

    /** Repairs that fraction of the hull, up to whole. */
    public void performRepairsFraction(float fraction) {
        status.repairFraction(fraction);
    }

    public float getCR() {
        return cr;
    }

    public void setCR(float cr) {
        this.cr = cr;
    }

    /** The member's stats' maximum combat readiness. */
    public float getMaxCR() {
        return member.stats().getMaxCombatReadiness().getModifiedValue();
    }

    public boolean isMothballed() {
        return mothballed;
    }

    /** Repairs switched off for this ship. */
    public boolean isSuspendRepairs() {
        return suspendRepairs;
    }

    public void setMothballed(boolean mothballed) {
        this.mothballed = mothballed;
    }

    public void setCrashMothballed(boolean crashMothballed) {
    }
}
