// Stand-in for the game's Script: a piece of code the game runs later (for example when a fleet assignment completes).
package com.fs.starfarer.api;

public interface Script {
    void run();
}
