// Stand-in for the game's repair tracker: keeps a fleet member's combat readiness and mothball state.
package com.fs.starfarer.api.fleet;

public class RepairTrackerAPI {
    private float cr;
    private boolean mothballed, crashMothballed;

    public void setCR(float cr) {
        this.cr = cr;
    }

    public void setMothballed(boolean mothballed) {
        this.mothballed = mothballed;
    }

    public void setCrashMothballed(boolean crashMothballed) {
        this.crashMothballed = crashMothballed;
    }
}
