// Stand-in for the game's EveryFrameScript: a campaign script the sector advances every frame.
package com.fs.starfarer.api;

public interface EveryFrameScript {
    boolean isDone();

    boolean runWhilePaused();

    void advance(float amount);
}
