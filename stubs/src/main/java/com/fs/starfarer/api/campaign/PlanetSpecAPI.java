// Stand-in for the game's planet spec: one planet type's entry of data/config/planets.json (icon colour, light colour, atmosphere).
package com.fs.starfarer.api.campaign;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;

public class PlanetSpecAPI {
    private final String planetType;
    private final JSONObject data;

    /** data: the type's entry (may be empty). */
    public PlanetSpecAPI(String planetType, JSONObject data) {
        this.planetType = planetType;
        this.data = data == null ? new JSONObject() : data;
    }

    public String getPlanetType() {
        return planetType;
    }

    /** The entry's "iconColor" [r, g, b, a], or null. */
    public Color getIconColor() {
        return color("iconColor");
    }

    /** The entry's "lightColor" [r, g, b, a], or null. */
    public Color getLightColor() {
        return color("lightColor");
    }

    /** The entry's "atmosphereThickness", or none. */
    public float getAtmosphereThickness() {
        return (float) data.optDouble("atmosphereThickness", 0.0);
    }

    private Color color(String key) {
        JSONArray c = data.optJSONArray(key);
        if (c == null) return null;
        return new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }
}
