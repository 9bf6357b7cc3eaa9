// Stand-in for the game's engine slot: one of a hull's engineSlots (location and angle).
package com.fs.starfarer.api.combat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class EngineSlotAPI {
    private final Vector2f location;
    private float angle;
    private final float length, width;

    EngineSlotAPI(JSONObject s) {
        JSONArray loc = s.getJSONArray("location");
        location = new Vector2f((float) loc.getDouble(0), (float) loc.getDouble(1));
        angle = (float) s.optDouble("angle", 180);
        length = (float) s.optDouble("length", 0);
        width = (float) s.optDouble("width", 0);
    }

    /** Host side: a ship's own copy of its hull's slot, whose angle can turn. */
    EngineSlotAPI(EngineSlotAPI o) {
        location = new Vector2f(o.location);
        angle = o.angle;
        length = o.length;
        width = o.width;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public Vector2f getLocation() {
        return location;
    }

    /** The flame's length and width: the slot's "length" and "width" (0 where it gives none). */
    public float getLength() {
        return length;
    }

    public float getWidth() {
        return width;
    }

    public float getAngle() {
        return angle;
    }
}
