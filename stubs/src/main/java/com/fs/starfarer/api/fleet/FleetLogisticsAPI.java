// Stand-in for the game's fleet logistics: what a fleet's ships use as it travels.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class FleetLogisticsAPI {
    private final CampaignFleetAPI fleet;

    /** Host side: see CampaignFleetAPI.getLogistics. */
    public FleetLogisticsAPI(CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    /** The fuel the fleet uses per light-year: each ship's hull "fuel/ly" added up. */
    public float getFuelCostPerLightYear() {
        float f = 0f;
        for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) f += m.getHullSpec().getFuelPerLY();
        return f;
    }
}
