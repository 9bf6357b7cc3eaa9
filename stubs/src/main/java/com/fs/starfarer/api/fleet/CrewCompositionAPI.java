// Stand-in for the game's crew composition: how many crew a fleet member has aboard.
package com.fs.starfarer.api.fleet;

public class CrewCompositionAPI {
    private float crew;

    public void setCrew(float crew) {
        this.crew = crew;
    }
}
