// Stand-in for the game's star generation data: one row of data/campaign/procgen/star_gen_data.csv (a star type's size, corona, wind, flares and habitable zone).
package com.fs.starfarer.api.impl.campaign.procgen;

import org.json.JSONObject;

public class StarGenDataSpec {
    private final JSONObject row;

    /** Host side: made by the settings from the row. */
    public StarGenDataSpec(JSONObject row) {
        this.row = row;
    }

    private float f(String column) {
        return (float) row.optDouble(column, 0);
    }

    public float getMinRadius() {
        return f("minRadius");
    }

    public float getMaxRadius() {
        return f("maxRadius");
    }

    public float getCoronaMin() {
        return f("coronaMin");
    }

    public float getCoronaMult() {
        return f("coronaMult");
    }

    public float getCoronaVar() {
        return f("coronaVar");
    }

    public float getSolarWind() {
        return f("solarWind");
    }

    public float getMinFlare() {
        return f("minFlare");
    }

    public float getMaxFlare() {
        return f("maxFlare");
    }

    public float getCrLossMult() {
        return f("crLossMult");
    }

    /** Where the habitable zone starts, in star radii beyond the star. */
    public float getHabZoneStart() {
        return f("habZoneStart");
    }
}
