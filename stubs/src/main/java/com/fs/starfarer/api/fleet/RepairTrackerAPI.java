// Stand-in for the game's repair tracker: keeps a fleet member's combat readiness (up to its maximum) and mothball state.
package com.fs.starfarer.api.fleet;

public class RepairTrackerAPI {
    /** The highest combat readiness a ship can have. */
    public static final float MAX_CR = 1f;
    private float cr;
    private boolean mothballed, crashMothballed;

    public void setCR(float cr) {
        this.cr = cr;
    }

    public float getMaxCR() {
        return MAX_CR;
    }

    public void setMothballed(boolean mothballed) {
        this.mothballed = mothballed;
    }

    public void setCrashMothballed(boolean crashMothballed) {
        this.crashMothballed = crashMothballed;
    }
}
