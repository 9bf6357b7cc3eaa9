// Stand-in for the game's faction spec: a faction's data/world/factions/ID.faction file.
package com.fs.starfarer.api.campaign;

import org.json.JSONObject;

public class FactionSpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the file. */
    public FactionSpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public String getLogo() {
        return row.optString("logo", null);
    }

    /** The file's "displayName", or the id. */
    public String getDisplayName() {
        return row.optString("displayName", getId());
    }
}
