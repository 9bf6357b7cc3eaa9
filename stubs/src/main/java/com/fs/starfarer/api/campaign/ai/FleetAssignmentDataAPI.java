// Stand-in for the game's fleet assignment data: what a fleet is told to do, toward which entity, for how many days, and what runs when it is done.
package com.fs.starfarer.api.campaign.ai;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class FleetAssignmentDataAPI {
    private final FleetAssignment assignment;
    private final SectorEntityToken target;
    private final float maxDurationInDays;
    private final Script onCompletion;
    private float elapsedDays;

    /** Host side: see CampaignFleetAPI.addAssignment. */
    public FleetAssignmentDataAPI(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion) {
        this.assignment = assignment;
        this.target = target;
        this.maxDurationInDays = maxDurationInDays;
        this.onCompletion = onCompletion;
    }

    public FleetAssignment getAssignment() {
        return assignment;
    }

    public SectorEntityToken getTarget() {
        return target;
    }

    /** Days since the assignment became the fleet's current one. */
    public float getElapsedDays() {
        return elapsedDays;
    }

    /** The assignment has run its time. */
    public boolean isExpired() {
        return elapsedDays >= maxDurationInDays;
    }

    /** Host side: the days pass; true once the assignment has run its time. */
    public boolean advance(float days) {
        elapsedDays += days;
        return isExpired();
    }

    /** Host side. */
    public Script getOnCompletion() {
        return onCompletion;
    }
}
