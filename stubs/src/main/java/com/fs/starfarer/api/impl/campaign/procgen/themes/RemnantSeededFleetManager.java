// Stand-in for the game's remnant fleet setup: marks a fleet as a remnant fleet and how it is met (its behaviour is not modelled).
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

import java.util.Random;

public class RemnantSeededFleetManager {
    /** Memory key of the kind of fleet interaction a fleet gets. */
    public static final String INTERACTION_CONFIG_KEY = "$fidConfigGen";

    public static void initRemnantFleetProperties(Random random, CampaignFleetAPI fleet, boolean dormant) {
        fleet.getMemoryWithoutUpdate().set("$remnant", true);
        fleet.getMemoryWithoutUpdate().set("$remnant_dormant", dormant);
    }

    /** Marks the fleet to be met as a remnant fleet. */
    public static void addRemnantInteractionConfig(CampaignFleetAPI fleet) {
        fleet.getMemoryWithoutUpdate().set(INTERACTION_CONFIG_KEY, "remnant");
    }
}
