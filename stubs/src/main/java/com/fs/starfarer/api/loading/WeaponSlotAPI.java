// Stand-in for the game's weapon slot: one entry of a hull's weaponSlots (id, type, size, mount, angle, arc, location).
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class WeaponSlotAPI {
    private final String id, mount;
    private final WeaponAPI.WeaponType type;
    private final WeaponAPI.WeaponSize size;
    private final Vector2f location;
    private float angle, arc;

    public WeaponSlotAPI(JSONObject s) {
        id = s.getString("id");
        type = WeaponAPI.WeaponType.valueOf(s.optString("type", "UNIVERSAL"));
        mount = s.optString("mount", "TURRET");
        size = WeaponAPI.WeaponSize.valueOf(s.optString("size", "SMALL"));
        JSONArray loc = s.optJSONArray("locations");
        location = loc == null ? new Vector2f() : new Vector2f((float) loc.getDouble(0), (float) loc.getDouble(1));
        angle = (float) s.optDouble("angle", 0);
        arc = (float) s.optDouble("arc", 0);
    }

    /** A copy that can be turned without turning the hull's own slot. */
    public WeaponSlotAPI(WeaponSlotAPI o) {
        id = o.id;
        mount = o.mount;
        type = o.type;
        size = o.size;
        location = new Vector2f(o.location);
        angle = o.angle;
        arc = o.arc;
        arc = o.arc;
    }

    public String getId() {
        return id;
    }

    public boolean isBuiltIn() {
        return type == WeaponAPI.WeaponType.BUILT_IN || type == WeaponAPI.WeaponType.DECORATIVE
                || type == WeaponAPI.WeaponType.SYSTEM;
    }

    public boolean isSystemSlot() {
        return type == WeaponAPI.WeaponType.SYSTEM;
    }

    public boolean isHardpoint() {
        return "HARDPOINT".equals(mount);
    }

    /** Where the slot is on a ship as it stands now, in battle coordinates. */
    public Vector2f computePosition(com.fs.starfarer.api.combat.ShipAPI ship) {
        double a = Math.toRadians(ship.getFacing());
        Vector2f c = ship.getLocation();
        return new Vector2f(c.x + (float) (location.x * Math.cos(a) - location.y * Math.sin(a)),
                c.y + (float) (location.x * Math.sin(a) + location.y * Math.cos(a)));
    }

    public boolean isTurret() {
        return "TURRET".equals(mount);
    }

    public boolean isHidden() {
        return "HIDDEN".equals(mount);
    }

    public Vector2f getLocation() {
        return location;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public WeaponAPI.WeaponSize getSlotSize() {
        return size;
    }

    /** The battle angle of the middle of its arc on the ship as it stands now. */
    public float computeMidArcAngle(com.fs.starfarer.api.combat.ShipAPI ship) {
        return ship.getFacing() + angle;
    }

    public float getArc() {
        return arc;
    }
}
