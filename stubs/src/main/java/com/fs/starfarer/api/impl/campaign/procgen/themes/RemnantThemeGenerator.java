// Stand-in for the game's RemnantThemeGenerator: sets up a remnant station fleet's interaction.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class RemnantThemeGenerator {
    /** Marks the fleet to be met as a remnant station (the key the fleet interaction reads). */
    public static void addRemnantStationInteractionConfig(CampaignFleetAPI fleet) {
        fleet.getMemoryWithoutUpdate().set(RemnantSeededFleetManager.INTERACTION_CONFIG_KEY, "remnant_station");
    }
}
