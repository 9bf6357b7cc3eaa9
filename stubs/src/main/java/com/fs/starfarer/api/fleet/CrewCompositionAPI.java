// Stand-in for the game's crew composition: the crew a fleet member has aboard (kept nowhere).
package com.fs.starfarer.api.fleet;

public class CrewCompositionAPI {
    public void setCrew(float crew) {
    }
}
