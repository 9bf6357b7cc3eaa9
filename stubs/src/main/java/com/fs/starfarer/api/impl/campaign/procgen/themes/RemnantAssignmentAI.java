// Stand-in for the game's RemnantAssignmentAI: a remnant fleet's script that keeps it guarding its source entity in its system.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

public class RemnantAssignmentAI extends BaseAssignmentAI {
    protected StarSystemAPI homeSystem;
    protected SectorEntityToken source;

    public RemnantAssignmentAI(CampaignFleetAPI fleet, StarSystemAPI homeSystem, SectorEntityToken source) {
        this.fleet = fleet;
        this.homeSystem = homeSystem;
        this.source = source;
        giveInitialAssignments();
    }

    protected void giveInitialAssignments() {
        pickNext();
    }

    /** Guards the source (the system's centre once the source is gone) for 10 to 30 days. */
    protected void pickNext() {
        SectorEntityToken target = source != null && source.isAlive() ? source : homeSystem.getCenter();
        fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, target, 10f + 20f * Misc.random.nextFloat());
    }
}
