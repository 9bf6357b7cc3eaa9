// Stand-in for the game's missile spec: a missile's .proj file: flight time, launch speed, its engine (as a small hull spec) and its explosion.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;

import org.json.JSONObject;

import java.awt.Color;

public class MissileSpecAPI extends ProjectileSpecAPI {
    private final float maxFlightTime, launchSpeed, damage;
    private final ShipHullSpecAPI hullSpec;

    /**
     * The .proj gives "maxFlightTime", "launchSpeed", "engineSpec" {turnAcc, turnRate, acc, dec}
     * and "explosionSpec"; the weapon gives the top speed and the damage of the explosion.
     */
    public MissileSpecAPI(String id, JSONObject proj, float maxSpeed, float maxFlightTime, float damage) {
        super(id, proj);
        this.maxFlightTime = (float) proj.optDouble("maxFlightTime", maxFlightTime);
        this.damage = damage;
        launchSpeed = (float) proj.optDouble("launchSpeed", 0);
        JSONObject engine = proj.optJSONObject("engineSpec");
        if (engine == null) engine = new JSONObject();
        JSONObject row = new JSONObject()
                .put("id", id)
                .put("max speed", String.valueOf(proj.optDouble("maxSpeed", maxSpeed)))
                .put("acceleration", String.valueOf(engine.optDouble("acc", 0)))
                .put("deceleration", String.valueOf(engine.optDouble("dec", 0)))
                .put("max turn rate", String.valueOf(engine.optDouble("turnRate", 0)))
                .put("turn acceleration", String.valueOf(engine.optDouble("turnAcc", 0)));
        hullSpec = new ShipHullSpecAPI(row, new JSONObject().put("hullSize", "FIGHTER")
                .put("collisionRadius", proj.optDouble("collisionRadius", 10)));
    }

    /** The radius of its .proj's "explosionSpec", 0 where it has none. */
    public float getExplosionRadius() {
        JSONObject e = proj.optJSONObject("explosionSpec");
        return e == null ? 0f : (float) e.optDouble("radius", 0);
    }

    public float getMaxFlightTime() {
        return maxFlightTime;
    }

    public float getLaunchSpeed() {
        return launchSpeed;
    }

    /** The .proj's "missileType" (MISSILE, ROCKET, BOMB, FLARE, ...); MISSILE where it gives none. */
    public String getTypeString() {
        return proj.optString("missileType", "MISSILE");
    }

    /** Seconds after launch with no engine glow: the .proj's "noEngineGlowTime", 0 where none. */
    public float getNoEngineGlowTime() {
        return (float) proj.optDouble("noEngineGlowTime", 0);
    }

    /** The missile's engine, as a hull spec whose engine spec holds speed, acceleration and turning. */
    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    /**
     * A new explosion of the .proj's "explosionSpec" (radius, coreRadius, duration, collision
     * classes), dealing the missile's damage in the core and half of it at the edge; null where
     * the missile has none.
     */
    public DamagingExplosionSpec getExplosionSpec() {
        JSONObject e = proj.optJSONObject("explosionSpec");
        if (e == null) return null;
        float radius = (float) e.optDouble("radius", 0);
        return new DamagingExplosionSpec((float) e.optDouble("duration", 0.1), radius, (float) e.optDouble("coreRadius", radius * 0.5f),
                damage, damage * 0.5f,
                CollisionClass.valueOf(e.optString("collisionClass", "PROJECTILE_FF")),
                CollisionClass.valueOf(e.optString("collisionClassByFighter", "PROJECTILE_FIGHTER")),
                (float) e.optDouble("particleSizeMin", 0), (float) e.optDouble("particleSizeRange", 0),
                (float) e.optDouble("particleDuration", 0), e.optInt("particleCount", 0), Color.WHITE, Color.WHITE);
    }
}
