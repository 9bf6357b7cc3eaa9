// Stand-in for the game's planet generation data: one row of data/campaign/procgen/planet_gen_data.csv (a planet type's size range).
package com.fs.starfarer.api.impl.campaign.procgen;

import org.json.JSONObject;

public class PlanetGenDataSpec {
    private final JSONObject row;

    /** Host side: made by the settings from the row. */
    public PlanetGenDataSpec(JSONObject row) {
        this.row = row;
    }

    public float getMinRadius() {
        return (float) row.optDouble("minRadius", 0);
    }

    public float getMaxRadius() {
        return (float) row.optDouble("maxRadius", 0);
    }
}
