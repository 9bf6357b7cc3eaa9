// Stand-in for the game's campaign fleet AI: the text shown for what the fleet is doing. The stand-in's fleets only follow their assignments, so they never flee or shadow anyone.
package com.fs.starfarer.api.campaign.ai;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetActionTextProvider;

public class CampaignFleetAIAPI {
    private final CampaignFleetAPI fleet;
    private String actionTextOverride;
    private FleetActionTextProvider actionTextProvider;

    /** Host side: the AI of the fleet. */
    public CampaignFleetAIAPI(CampaignFleetAPI fleet) {
        this.fleet = fleet;
    }

    public void setActionTextOverride(String text) {
        actionTextOverride = text;
    }

    public void setActionTextProvider(FleetActionTextProvider provider) {
        actionTextProvider = provider;
    }

    public boolean isFleeing() {
        return false;
    }

    public boolean isMaintainingContact() {
        return false;
    }
}
