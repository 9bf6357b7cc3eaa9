// Stand-in for the game's campaign fleet AI: the stand-in's fleets only follow their assignments, so they never flee or shadow anyone; the text for what a fleet is doing is shown nowhere.
package com.fs.starfarer.api.campaign.ai;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetActionTextProvider;

public class CampaignFleetAIAPI {
    /** Host side: the AI of the fleet. */
    public CampaignFleetAIAPI(CampaignFleetAPI fleet) {
    }

    public void setActionTextOverride(String text) {
    }

    public void setActionTextProvider(FleetActionTextProvider provider) {
    }

    public boolean isFleeing() {
        return false;
    }

    public boolean isMaintainingContact() {
        return false;
    }
}
