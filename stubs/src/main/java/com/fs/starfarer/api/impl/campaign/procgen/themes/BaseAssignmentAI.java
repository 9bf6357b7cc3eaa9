// Stand-in for the game's BaseAssignmentAI: a fleet script that asks for the next assignment whenever its fleet has none left.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public abstract class BaseAssignmentAI implements EveryFrameScript {
    protected CampaignFleetAPI fleet;

    protected abstract void giveInitialAssignments();

    protected abstract void pickNext();

    public void advance(float amount) {
        if (fleet.getCurrentAssignment() == null) pickNext();
    }

    public boolean isDone() {
        return fleet.isDespawning();
    }

    public boolean runWhilePaused() {
        return false;
    }
}
