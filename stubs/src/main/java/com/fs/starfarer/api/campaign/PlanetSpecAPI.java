// Stand-in for the game's planet spec: a planet's copy of its type's entry of data/config/planets.json (icon colour, light colour, texture, atmosphere, clouds), which may be changed.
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
        this.data = data == null ? new JSONObject() : new JSONObject(data.toString());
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

    public void setAtmosphereThickness(float thickness) {
        data.put("atmosphereThickness", thickness);
    }

    /** The entry's "texture" sprite, or null. */
    public String getTexture() {
        return data.optString("texture", null);
    }

    public void setTexture(String texture) {
        data.put("texture", texture);
    }

    /** The entry's "atmosphereColor", or null. */
    public Color getAtmosphereColor() {
        return color("atmosphereColor");
    }

    public void setAtmosphereColor(Color color) {
        setColor("atmosphereColor", color);
    }

    /** The entry's "cloudColor", or null. */
    public Color getCloudColor() {
        return color("cloudColor");
    }

    public void setCloudColor(Color color) {
        setColor("cloudColor", color);
    }

    /** The entry's "cloudRotation" (degrees a day), or none. */
    public float getCloudRotation() {
        return (float) data.optDouble("cloudRotation", 0.0);
    }

    public void setCloudRotation(float rotation) {
        data.put("cloudRotation", rotation);
    }

    private void setColor(String key, Color c) {
        data.put(key, new JSONArray(new int[] {c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()}));
    }

    private Color color(String key) {
        JSONArray c = data.optJSONArray(key);
        if (c == null) return null;
        return new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }
}
