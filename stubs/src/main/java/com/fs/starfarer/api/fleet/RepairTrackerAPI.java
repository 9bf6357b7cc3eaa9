// Stand-in for the game's repair tracker: keeps a fleet member's combat readiness (up to its maximum), mothball state and whether its repairs are suspended.
package com.fs.starfarer.api.fleet;

public class RepairTrackerAPI {
    /** The highest combat readiness a ship can have. */
    public static final float MAX_CR = 1f;
    private float cr;
    private boolean mothballed, crashMothballed, suspendRepairs;

    public float getCR() {
        return cr;
    }

    public void setCR(float cr) {
        this.cr = cr;
    }

    public float getMaxCR() {
        return MAX_CR;
    }

    public boolean isMothballed() {
        return mothballed;
    }

    /** Repairs switched off for this ship. */
    public boolean isSuspendRepairs() {
        return suspendRepairs;
    }

    public void setSuspendRepairs(boolean suspendRepairs) {
        this.suspendRepairs = suspendRepairs;
    }

    public void setMothballed(boolean mothballed) {
        this.mothballed = mothballed;
    }

    public void setCrashMothballed(boolean crashMothballed) {
        this.crashMothballed = crashMothballed;
    }
}
