// Stand-in for the game's damaging projectile: flies from its weapon, hits the first enemy it reaches (running its onHitEffect), and fades after its flight time.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.json.JSONObject;

public class DamagingProjectileAPI extends CombatEntityAPI {
    private final ShipAPI source;
    private final WeaponAPI weapon;
    private final String specId;
    private final float damage;
    private final DamageType damageType;
    final OnHitEffectPlugin onHit;
    protected float flightTime, maxFlightTime;

    public DamagingProjectileAPI(ShipAPI source, WeaponAPI weapon, WeaponSpecAPI spec) {
        this.source = source;
        this.weapon = weapon;
        JSONObject proj = spec.getProj();
        specId = spec.getProjectileSpecId();
        damage = spec.num("damage/shot", 0f);
        damageType = spec.getDamageType();
        mass = (float) proj.optDouble("mass", 1);
        float speed = spec.num("proj speed", 0f);
        maxFlightTime = (float) proj.optDouble("maxFlightTime", speed > 0 ? spec.num("range", 0f) / speed : 0f);
        onHit = (OnHitEffectPlugin) WeaponAPI.create(proj.optString("onHitEffect"));
        owner = source == null ? 100 : source.getOwner();
        collisionClass = CollisionClass.PROJECTILE_FF;
    }

    public String getProjectileSpecId() {
        return specId;
    }

    public ShipAPI getSource() {
        return source;
    }

    public WeaponAPI getWeapon() {
        return weapon;
    }

    public float getDamageAmount() {
        return damage;
    }

    public DamageType getDamageType() {
        return damageType;
    }

    /** Host side: one frame of flight; false once its flight time is over. */
    boolean fly(float amount) {
        advance(amount);
        flightTime += amount;
        return flightTime < maxFlightTime;
    }
}
