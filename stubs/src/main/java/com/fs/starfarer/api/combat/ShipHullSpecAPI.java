// Stand-in for the game's hull spec: one row of data/hulls/ship_data.csv plus the optional data/hulls/ID.ship file (size, sprite, slots, built-in mods).
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ShipHullSpecAPI implements Cloneable {
    private final String hullId, baseHullId, hullName, spriteName, defenseId;
    private String systemId;
    private final float baseValue, fuelPerLY, maxCrew;
    private final ShipAPI.HullSize hullSize;
    private final float hitpoints, armorRating, fluxCapacity, fluxDissipation, ordnancePoints, fighterBays, centerX, centerY, collisionRadius, mass;
    private final EngineSpecAPI engineSpec;
    private final List<WeaponSlotAPI> slots = new ArrayList<>();
    private final List<String> builtInMods = new ArrayList<>();
    private final List<String> builtInWings = new ArrayList<>();
    private final List<EngineSlotAPI> engineSlots = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final String designation;
    private final float shieldArc, shieldEfficiency, fleetPoints, suppliesToRecover, minCrew, cargo, fuel, suppliesPerMonth, maxBurn;
    private final boolean station;
    private final BoundsAPI bounds;
    private final ShieldSpecAPI shieldSpec;

    public ShipHullSpecAPI(JSONObject row, JSONObject ship) {
        hullId = row.getString("id");
        hullName = row.optString("name", hullId);
        baseHullId = ship.optString("baseHullId", hullId);
        hullSize = ShipAPI.HullSize.valueOf(ship.optString("hullSize", "FRIGATE"));
        spriteName = ship.optString("spriteName", "");
        JSONArray center = ship.optJSONArray("center");
        centerX = center == null ? 0f : (float) center.getDouble(0);
        centerY = center == null ? 0f : (float) center.getDouble(1);
        systemId = row.optString("system id");
        baseValue = num(row, "base value");
        fuelPerLY = num(row, "fuel/ly");
        maxCrew = num(row, "max crew");
        defenseId = row.optString("defense id");
        collisionRadius = (float) ship.optDouble("collisionRadius", 100);
        mass = num(row, "mass");
        hitpoints = num(row, "hitpoints");
        armorRating = num(row, "armor rating");
        fluxCapacity = num(row, "max flux");
        fluxDissipation = num(row, "flux dissipation");
        ordnancePoints = num(row, "ordnance points");
        fighterBays = num(row, "fighter bays");
        engineSpec = new EngineSpecAPI(num(row, "max speed"), num(row, "acceleration"), num(row, "deceleration"),
                num(row, "max turn rate"), num(row, "turn acceleration"));
        JSONArray s = ship.optJSONArray("weaponSlots");
        for (int i = 0; s != null && i < s.length(); i++) slots.add(new WeaponSlotAPI(s.getJSONObject(i)));
        JSONArray e = ship.optJSONArray("engineSlots");
        for (int i = 0; e != null && i < e.length(); i++) engineSlots.add(new EngineSlotAPI(e.getJSONObject(i)));
        for (String t : row.optString("tags", "").split("[ ,]+")) if (!t.isEmpty()) tags.add(t);
        designation = row.optString("designation", "");
        fleetPoints = num(row, "fleet pts");
        suppliesToRecover = num(row, "supplies/rec");
        minCrew = num(row, "min crew");
        cargo = num(row, "cargo");
        fuel = num(row, "max fuel");
        suppliesPerMonth = num(row, "supplies/mo");
        maxBurn = num(row, "max burn");
        String arc = row.optString("shield arc", ""), eff = row.optString("shield efficiency", "");
        shieldArc = arc.isEmpty() ? 360f : Float.parseFloat(arc);
        shieldEfficiency = eff.isEmpty() ? 1f : Float.parseFloat(eff);
        station = row.optString("hints", "").contains("STATION") || ship.optString("hints", "").contains("STATION");
        JSONArray outline = ship.optJSONArray("bounds");
        JSONArray sc = ship.optJSONArray("shieldCenter");
        shieldSpec = new ShieldSpecAPI(sc == null ? 0f : (float) sc.getDouble(0), sc == null ? 0f : (float) sc.getDouble(1));
        bounds = outline == null || outline.length() < 6 ? null : new BoundsAPI(outline);
        JSONArray w = ship.optJSONArray("builtInWings");
        for (int i = 0; w != null && i < w.length(); i++) builtInWings.add(w.getString(i));
        JSONArray b = ship.optJSONArray("builtInMods");
        for (int i = 0; b != null && i < b.length(); i++) builtInMods.add(b.getString(i));
    }

    static float num(JSONObject row, String col) {
        String v = row.optString(col, "");
        return v.isEmpty() ? 0f : Float.parseFloat(v);
    }

    public String getHullId() {
        return hullId;
    }

    /** The hull a skin is made from; the hull's own id otherwise. */
    public String getBaseHullId() {
        return baseHullId;
    }

    public String getHullName() {
        return hullName;
    }

    /** The hull's name followed by " - " and its designation (its name alone when it has none). */
    public String getHullNameWithDashClass() {
        return designation.isEmpty() ? hullName : hullName + " - " + designation;
    }

    /** The same as getHullNameWithDashClass. */
    public String getNameWithDesignationWithDashClass() {
        return getHullNameWithDashClass();
    }

    /** The crew the hull carries at most: the row's "max crew". */
    public float getMaxCrew() {
        return maxCrew;
    }

    /** Fuel used per light-year travelled: the row's "fuel/ly". */
    public float getFuelPerLY() {
        return fuelPerLY;
    }

    /** The hull's price: the row's "base value". */
    public float getBaseValue() {
        return baseValue;
    }

    /** Changes the ship system of ships built on this spec from now on; null for none. */
    public void setShipSystemId(String id) {
        systemId = id == null ? "" : id;
    }

    /** A copy whose ship system can change without changing this one (a refit variant's own spec). */
    ShipHullSpecAPI copy() {
        try {
            return (ShipHullSpecAPI) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** The hull's class, e.g. "Cruiser"; empty when the row names none. */
    public String getDesignation() {
        return designation;
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Whether the hull is a station (its hints name STATION). */
    public boolean isStation() {
        return station;
    }

    /** The shield's arc in degrees, from the row's "shield arc" (360 when empty). */
    float getShieldArc() {
        return shieldArc;
    }

    /** The hull's shield: its centre from the .ship file's "shieldCenter" (0, 0 when absent). */
    public ShieldSpecAPI getShieldSpec() {
        return shieldSpec;
    }

    public static class ShieldSpecAPI {
        private final float centerX, centerY;

        ShieldSpecAPI(float centerX, float centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }
    }

    /** Flux per point of shield damage, from the row's "shield efficiency" (1 when empty). */
    float getShieldEfficiency() {
        return shieldEfficiency;
    }

    /** The exact outline from the .ship file's "bounds", or null. */
    BoundsAPI getBounds() {
        return bounds;
    }

    public ShipAPI.HullSize getHullSize() {
        return hullSize;
    }

    public String getSpriteName() {
        return spriteName;
    }

    float getCenterX() {
        return centerX;
    }

    float getCenterY() {
        return centerY;
    }

    float getCollisionRadius() {
        return collisionRadius;
    }

    float getMass() {
        return mass;
    }

    String getDefenseId() {
        return defenseId;
    }

    String getSystemId() {
        return systemId;
    }

    List<EngineSlotAPI> getEngineSlots() {
        return engineSlots;
    }

    /** The row's "fleet pts". */
    public float getFleetPoints() {
        return fleetPoints;
    }

    /** The row's "supplies/rec". */
    public float getSuppliesToRecover() {
        return suppliesToRecover;
    }

    /** The row's "min crew". */
    public float getMinCrew() {
        return minCrew;
    }

    /** The row's "cargo": the hull's cargo capacity. */
    public float getCargo() {
        return cargo;
    }

    /** The row's "supplies/mo". */
    public float getSuppliesPerMonth() {
        return suppliesPerMonth;
    }

    /** The row's "max burn". */
    public float getMaxBurn() {
        return maxBurn;
    }

    /** The row's "max fuel": the hull's fuel capacity. */
    public float getFuel() {
        return fuel;
    }

    public float getHitpoints() {
        return hitpoints;
    }

    public float getArmorRating() {
        return armorRating;
    }

    public float getFluxCapacity() {
        return fluxCapacity;
    }

    public float getFluxDissipation() {
        return fluxDissipation;
    }

    public float getFighterBays() {
        return fighterBays;
    }

    public int getOrdnancePoints(com.fs.starfarer.api.characters.MutableCharacterStatsAPI stats) {
        return (int) ordnancePoints;
    }

    public EngineSpecAPI getEngineSpec() {
        return engineSpec;
    }

    public List<WeaponSlotAPI> getAllWeaponSlotsCopy() {
        return new ArrayList<>(slots);
    }

    public WeaponSlotAPI getWeaponSlotAPI(String slotId) {
        for (WeaponSlotAPI s : slots) if (s.getId().equals(slotId)) return s;
        return null;
    }

    public List<String> getBuiltInMods() {
        return builtInMods;
    }

    public List<String> getBuiltInWings() {
        return builtInWings;
    }

    public static class EngineSpecAPI {
        private final float maxSpeed, acceleration, deceleration, maxTurnRate, turnAcceleration;

        EngineSpecAPI(float maxSpeed, float acceleration, float deceleration, float maxTurnRate, float turnAcceleration) {
            this.maxSpeed = maxSpeed;
            this.acceleration = acceleration;
            this.deceleration = deceleration;
            this.maxTurnRate = maxTurnRate;
            this.turnAcceleration = turnAcceleration;
        }

        public float getMaxSpeed() {
            return maxSpeed;
        }

        public float getAcceleration() {
            return acceleration;
        }

        public float getDeceleration() {
            return deceleration;
        }

        public float getMaxTurnRate() {
            return maxTurnRate;
        }

        public float getTurnAcceleration() {
            return turnAcceleration;
        }
    }
}
