// Stand-in for the game's fighter wing spec: one row of data/hulls/wing_data.csv.
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public class FighterWingSpecAPI {
    private final JSONObject row;

    /** Host side: made by the settings from the spec's row. */
    public FighterWingSpecAPI(JSONObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** Fighters in a full wing: the row's "num" (1 where it gives none). */
    public int getNumFighters() {
        return row.optInt("num", 1);
    }

    /** Whether the row's "role" is BOMBER. */
    public boolean isBomber() {
        return "BOMBER".equals(row.optString("role"));
    }

    /** Whether the row's "role" is INTERCEPTOR. */
    public boolean isInterceptor() {
        return "INTERCEPTOR".equals(row.optString("role"));
    }

    /** The wing's name: the row's "name", or its id where the row gives none. */
    public String getWingName() {
        return row.optString("name", getId());
    }

    /** The wing's price: the row's "base value" (0 where it gives none). */
    public float getBaseValue() {
        return (float) row.optDouble("base value", 0);
    }
}
