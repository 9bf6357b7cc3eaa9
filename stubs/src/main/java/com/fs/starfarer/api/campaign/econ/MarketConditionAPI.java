// Stand-in for the game's market condition: a condition of data/campaign/market_conditions.csv on a market.
package com.fs.starfarer.api.campaign.econ;

public class MarketConditionAPI {
    private final String id;

    /** Host side: see MarketAPI.addCondition. */
    public MarketConditionAPI(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
