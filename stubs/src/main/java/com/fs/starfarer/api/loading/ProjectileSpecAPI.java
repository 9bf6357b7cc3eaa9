// Stand-in for the game's projectile spec: a weapon's data/weapons/proj/ID.proj file (colours, onHitEffect).
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.OnHitEffectPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;

public class ProjectileSpecAPI {
    protected final JSONObject proj;
    private OnHitEffectPlugin onHit;
    private boolean onHitMade;

    public ProjectileSpecAPI(String id, JSONObject proj) {
        this.proj = proj;
    }

    /** The .proj's "behaviorSpec" (a proximity fuse's range, explosionSpec and onExplosionEffect), or null. */
    public JSONObject getBehaviorJSON() {
        return proj.optJSONObject("behaviorSpec");
    }

    /** The outer colour of the shot, from "fringeColor" as [r, g, b, a]; white where none is given. */
    public Color getFringeColor() {
        return color("fringeColor");
    }

    /** The spec's one instance of its onHitEffect class, made on first call; null where it names none. */
    public OnHitEffectPlugin getOnHitEffect() {
        if (!onHitMade) onHit = (OnHitEffectPlugin) com.fs.starfarer.api.Global.getSettings().newInstance(proj.optString("onHitEffect"));
        onHitMade = true;
        return onHit;
    }

    private Color color(String key) {
        JSONArray c = proj.optJSONArray(key);
        if (c == null) return Color.WHITE;
        return new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }
}
