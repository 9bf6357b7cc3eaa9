// Stand-in for the game's market condition spec: one row of data/campaign/market_conditions.csv (id, name, plugin class, hazard).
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

    /** The row's "name", or the id. */
    public String getName() {
        return row.optString("name", getId());
    }

    /** The plugin's class name (empty: none). */
    public String getPlugin() {
        return row.optString("plugin", "");
    }

    /** The hazard the condition adds, a fraction (row "hazard"; none: 0). */
    public float getHazard() {
        return (float) row.optDouble("hazard", 0.0);
    }
}
