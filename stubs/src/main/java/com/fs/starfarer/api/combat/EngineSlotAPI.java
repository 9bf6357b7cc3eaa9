// Stand-in for the game's engine slot: one of a hull's engineSlots (location and angle).
package com.fs.starfarer.api.combat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class EngineSlotAPI {
    private final Vector2f location;
    private final float angle;

    EngineSlotAPI(JSONObject s) {
        JSONArray loc = s.getJSONArray("location");
        location = new Vector2f((float) loc.getDouble(0), (float) loc.getDouble(1));
        angle = (float) s.optDouble("angle", 180);
    }

    public Vector2f getLocation() {
        return location;
    }

    public float getAngle() {
        return angle;
    }
}
