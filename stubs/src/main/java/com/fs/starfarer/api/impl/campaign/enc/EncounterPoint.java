// Stand-in for the game's EncounterPoint: a place where an encounter can happen (id, location, point, type, and a custom object).
package com.fs.starfarer.api.impl.campaign.enc;

import com.fs.starfarer.api.campaign.LocationAPI;

import org.lwjgl.util.vector.Vector2f;

public class EncounterPoint {
    public String id;
    public LocationAPI where;
    public Vector2f loc;
    public String type;
    /** Whatever the provider wants to keep with the point. */
    public Object custom;

    public EncounterPoint(String id, LocationAPI where, Vector2f loc, String type) {
        this.id = id;
        this.where = where;
        this.loc = loc;
        this.type = type;
    }
}
