// Stand-in for the game's market demand: how much of a commodity the market's industries demand, as the last economy tick found.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStat;

public class MarketDemandAPI {
    private final MutableStat demand = new MutableStat(0f);

    /** The demand; its base is the sum of the industries' demand at the last tick. */
    public MutableStat getDemand() {
        return demand;
    }
}
