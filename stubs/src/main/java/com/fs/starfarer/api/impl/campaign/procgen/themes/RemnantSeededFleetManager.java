// Stand-in for the game's remnant fleet setup: marks a fleet as a remnant fleet (its behaviour is not modelled).
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

import java.util.Random;

public class RemnantSeededFleetManager {
    public static void initRemnantFleetProperties(Random random, CampaignFleetAPI fleet, boolean dormant) {
        fleet.getMemoryWithoutUpdate().set("$remnant", true);
        fleet.getMemoryWithoutUpdate().set("$remnant_dormant", dormant);
    }
}
