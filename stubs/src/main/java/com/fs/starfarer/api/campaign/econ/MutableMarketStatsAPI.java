// Stand-in for the game's market stats: the market's named dynamic stats and bonuses.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.DynamicStatsAPI;

public class MutableMarketStatsAPI {
    private final DynamicStatsAPI dynamic = new DynamicStatsAPI();

    public DynamicStatsAPI getDynamic() {
        return dynamic;
    }
}
