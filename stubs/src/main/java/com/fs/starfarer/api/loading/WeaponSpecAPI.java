// Stand-in for the game's weapon spec: one row of data/weapons/weapon_data.csv, its optional data/weapons/ID.wpn (specClass, effect classes, projectile, animation) and that projectile's data/weapons/proj/ID.proj.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.json.JSONObject;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class WeaponSpecAPI implements ProjectileWeaponSpecAPI {
    private final String id, name;
    private final WeaponAPI.WeaponType type;
    private final WeaponAPI.WeaponSize size;
    private final JSONObject row, wpn, proj;
    private final EnumSet<WeaponAPI.AIHints> hints = EnumSet.noneOf(WeaponAPI.AIHints.class);
    private final Set<String> tags = new LinkedHashSet<>();
    private final WeaponAPI.DerivedWeaponStatsAPI derived;
    private Object projectileSpec;
    private boolean renderAboveAllWeapons;

    public WeaponSpecAPI(JSONObject row, JSONObject wpn, JSONObject proj) {
        this.row = row;
        this.wpn = wpn;
        this.proj = proj;
        id = row.getString("id");
        name = row.optString("name", id);
        type = WeaponAPI.WeaponType.valueOf(row.optString("type", "BALLISTIC"));
        size = WeaponAPI.WeaponSize.valueOf(row.optString("size", "SMALL"));
        for (String h : row.optString("hints").split("[ ,]+")) if (!h.isEmpty()) hints.add(WeaponAPI.AIHints.valueOf(h));
        for (String t : row.optString("tags").split("[ ,]+")) if (!t.isEmpty()) tags.add(t);
        derived = new WeaponAPI.DerivedWeaponStatsAPI(num("damage/shot", 0f), num("damage/second", 0f), num("energy/shot", 0f),
                num("energy/second", 0f), num("chargedown", 0f));
    }

    /** Renderer: whether its weapons are drawn over the others; only kept. */
    public boolean isRenderAboveAllWeapons() {
        return renderAboveAllWeapons;
    }

    public void setRenderAboveAllWeapons(boolean above) {
        renderAboveAllWeapons = above;
    }

    /** The row's "base value". */
    public float getBaseValue() {
        return num("base value", 0f);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    /** Degrees of the widest spread of its shots: the row's "max spread". */
    public float getMaxSpread() {
        return num("max spread", 0f);
    }

    /** Renderer: the .wpn's "glowColor" as [r, g, b, a]; white where none is given. */
    public java.awt.Color getGlowColor() {
        org.json.JSONArray c = wpn.optJSONArray("glowColor");
        if (c == null) return java.awt.Color.WHITE;
        return new java.awt.Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }

    public WeaponAPI.DerivedWeaponStatsAPI getDerivedStats() {
        return derived;
    }

    /**
     * The spec of what it fires: a MissileSpecAPI for a missile (per its .proj's specClass), a
     * ProjectileSpecAPI for a shot, null for a beam. Made once.
     */
    public Object getProjectileSpec() {
        if (projectileSpec == null && !isBeam()) {
            float speed = num("proj speed", 0f);
            if ("missile".equals(proj.optString("specClass"))) {
                projectileSpec = new MissileSpecAPI(getProjectileSpecId(), proj, speed,
                        speed > 0 ? num("range", 0f) / speed : 0f, num("damage/shot", 0f));
            } else {
                projectileSpec = new ProjectileSpecAPI(getProjectileSpecId(), proj);
            }
        }
        return projectileSpec;
    }

    /** A number column, or the default where the cell is empty or missing. */
    public float num(String col, float def) {
        String v = row.optString(col);
        return v.isEmpty() ? def : Float.parseFloat(v);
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

    public EnumSet<WeaponAPI.AIHints> getAIHints() {
        return hints;
    }

    public boolean isBeam() {
        return "beam".equals(wpn.optString("specClass"));
    }

    /** Shots in one burst: the row's "burst size", 1 where it gives none. */
    public int getBurstSize() {
        return (int) num("burst size", 1f);
    }

    /** Seconds between the shots of a burst: the row's "burst delay", 0 where it gives none. */
    public float getBurstDuration() {
        return num("burst delay", 0f);
    }

    /** Host side: a copy with the same rows and the current hints and tags, for a weapon's own spec. */
    public WeaponSpecAPI copy() {
        WeaponSpecAPI c = new WeaponSpecAPI(row, wpn, proj);
        c.hints.clear();
        c.hints.addAll(hints);
        c.tags.clear();
        c.tags.addAll(tags);
        c.maxRange = maxRange;
        return c;
    }

    private Float maxRange;

    /** The row's base "range", unless set. */
    public float getMaxRange() {
        return maxRange != null ? maxRange : num("range", 0f);
    }

    public void setMaxRange(float range) {
        maxRange = range;
    }

    /** The barrel offsets of its hardpoint sprite: the .wpn's "hardpointOffsets" as x, y pairs. */
    public java.util.List<org.lwjgl.util.vector.Vector2f> getHardpointFireOffsets() {
        java.util.List<org.lwjgl.util.vector.Vector2f> out = new java.util.ArrayList<>();
        org.json.JSONArray o = wpn.optJSONArray("hardpointOffsets");
        for (int i = 0; o != null && i + 1 < o.length(); i += 2)
            out.add(new org.lwjgl.util.vector.Vector2f((float) o.getDouble(i), (float) o.getDouble(i + 1)));
        return out;
    }

    /** Ammo in the magazine; Integer.MAX_VALUE for unlimited (no "ammo" in the row). */
    public int getMaxAmmo() {
        String v = row.optString("ammo");
        return v.isEmpty() ? Integer.MAX_VALUE : (int) Float.parseFloat(v);
    }

    public float getOrdnancePointCost(MutableCharacterStatsAPI stats) {
        return num("OPs", 0f);
    }

    public DamageType getDamageType() {
        return DamageType.valueOf(row.optString("damage type", "KINETIC"));
    }

    /** Host side: the .wpn file (everyFrameEffect, onFireEffect, numFrames ...). */
    public JSONObject getWpn() {
        return wpn;
    }

    /** Host side: the .proj file of the projectile it fires (specClass, onHitEffect, mass ...). */
    public JSONObject getProj() {
        return proj;
    }

    /** Host side: the id of the projectile it fires; the weapon's own id where it names none. */
    public String getProjectileSpecId() {
        return wpn.optString("projectileSpecId", id);
    }
}
