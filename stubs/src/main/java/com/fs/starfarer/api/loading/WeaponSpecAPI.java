// Stand-in for the game's weapon spec: one row of data/weapons/weapon_data.csv plus the optional data/weapons/ID.wpn (specClass, effect classes).
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.json.JSONObject;

public class WeaponSpecAPI {
    private final String id, name;
    private final WeaponAPI.WeaponType type;
    private final WeaponAPI.WeaponSize size;
    private final float op, ammo;
    private final JSONObject wpn;

    public WeaponSpecAPI(JSONObject row, JSONObject wpn) {
        id = row.getString("id");
        name = row.optString("name", id);
        type = WeaponAPI.WeaponType.valueOf(row.optString("type", "BALLISTIC"));
        size = WeaponAPI.WeaponSize.valueOf(row.optString("size", "SMALL"));
        op = row.optString("OPs").isEmpty() ? 0f : Float.parseFloat(row.getString("OPs"));
        ammo = row.optString("ammo").isEmpty() ? -1f : Float.parseFloat(row.getString("ammo"));
        this.wpn = wpn;
    }

    public String getWeaponId() {
        return id;
    }

    public String getWeaponName() {
        return name;
    }

    public WeaponAPI.WeaponType getType() {
        return type;
    }

    public WeaponAPI.WeaponSize getSize() {
        return size;
    }

    public boolean isBeam() {
        return "beam".equals(wpn.optString("specClass"));
    }

    /** Ammo in the magazine; -1 for unlimited. */
    public float getMaxAmmo() {
        return ammo;
    }

    public float getOrdnancePointCost(MutableCharacterStatsAPI stats) {
        return op;
    }
}
