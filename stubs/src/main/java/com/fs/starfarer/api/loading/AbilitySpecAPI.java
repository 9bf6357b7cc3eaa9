// Stand-in for the game's ability spec: one row of data/campaign/abilities.csv (id, name, durationDays, cooldownDays, plugin).
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public class AbilitySpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public AbilitySpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The row's "name", or the id where it gives none. */
    public String getName() {
        return row.optString("name", getId());
    }

    /** How many days the ability stays on once activated: the row's "durationDays". */
    public float getDurationDays() {
        return (float) row.optDouble("durationDays", 0);
    }

    /** How many days it can't be used after it ends: the row's "cooldownDays". */
    public float getCooldownDays() {
        return (float) row.optDouble("cooldownDays", 0);
    }

    /** The row's "plugin": the ability's class; empty for the host's plain on/off ability. */
    public String getPluginClass() {
        return row.optString("plugin");
    }
}
