// Stand-in for the game's submarket spec: one row of data/campaign/submarkets.csv (id, plugin class).
package com.fs.starfarer.api.campaign.econ;

import org.json.JSONObject;

public class SubmarketSpecAPI {
    private final String id, plugin;

    public SubmarketSpecAPI(JSONObject row) {
        id = row.getString("id");
        plugin = row.optString("plugin", "");
    }

    public String getId() {
        return id;
    }

    /** The plugin's class name (empty: none). */
    public String getPlugin() {
        return plugin;
    }
}
