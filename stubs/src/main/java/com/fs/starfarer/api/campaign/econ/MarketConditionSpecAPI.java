// Stand-in for the game's market condition spec: one row of data/campaign/market_conditions.csv.
package com.fs.starfarer.api.campaign.econ;

import org.json.JSONObject;

public class MarketConditionSpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public MarketConditionSpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }
}
