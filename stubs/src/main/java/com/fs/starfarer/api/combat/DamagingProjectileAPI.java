// Stand-in for the game's damaging projectile: flies from its weapon, hits the first enemy it reaches (running its onHitEffect), and fades after its flight time.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.json.JSONObject;

public class DamagingProjectileAPI extends CombatEntityAPI {
    private final ShipAPI source;
    private final WeaponAPI weapon;
    private final WeaponSpecAPI weaponSpec;
    private final String specId;
    private final DamageAPI damage;
    final OnHitEffectPlugin onHit;
    protected float flightTime, maxFlightTime;
    private boolean didDamage, expired;

    public DamagingProjectileAPI(ShipAPI source, WeaponAPI weapon, WeaponSpecAPI spec) {
        this.source = source;
        this.weapon = weapon;
        this.weaponSpec = spec;
        JSONObject proj = spec.getProj();
        specId = spec.getProjectileSpecId();
        damage = new DamageAPI(spec.num("damage/shot", 0f), spec.getDamageType(), source == null ? null : source.getMutableStats());
        if (source != null && spec.getType() == WeaponAPI.WeaponType.ENERGY)
            damage.getModifier().modifyMult("energy weapon", source.getMutableStats().getEnergyWeaponDamageMult().getModifiedValue());
        mass = (float) proj.optDouble("mass", 1);
        float speed = spec.num("proj speed", 0f);
        maxFlightTime = (float) proj.optDouble("maxFlightTime", speed > 0 ? spec.num("range", 0f) / speed : 0f);
        onHit = (OnHitEffectPlugin) WeaponAPI.create(proj.optString("onHitEffect"));
        owner = source == null ? 100 : source.getOwner();
        collisionClass = collisionClass(proj, CollisionClass.PROJECTILE_FF);
        collisionRadius = (float) proj.optDouble("collisionRadius", 0);
    }

    /** Host side: an explosion of a source at a point, dealing damage of a type. */
    protected DamagingProjectileAPI(ShipAPI source, float damageAmount, DamageType type, org.lwjgl.util.vector.Vector2f point, float radius) {
        this.source = source;
        weapon = null;
        weaponSpec = null;
        specId = null;
        damage = new DamageAPI(damageAmount, type, source == null ? null : source.getMutableStats());
        onHit = null;
        owner = source == null ? 100 : source.getOwner();
        collisionClass = CollisionClass.NONE;
        collisionRadius = radius;
        location.set(point);
    }

    /** The .proj's "collisionClass" where it names one the stand-in knows, else the default. */
    static CollisionClass collisionClass(JSONObject proj, CollisionClass def) {
        try {
            return CollisionClass.valueOf(proj.optString("collisionClass", def.name()));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public String getProjectileSpecId() {
        return specId;
    }

    /** The spec of what it is (a MissileSpecAPI for a missile); null for an explosion. */
    public ProjectileSpecAPI getProjectileSpec() {
        return weaponSpec == null ? null : (ProjectileSpecAPI) weaponSpec.getProjectileSpec();
    }

    /** The spec of the weapon that fired it (or whose shot it is), or null for an explosion. */
    public WeaponSpecAPI getWeaponSpec() {
        return weaponSpec;
    }

    public ShipAPI getSource() {
        return source;
    }

    public WeaponAPI getWeapon() {
        return weapon;
    }

    /** Its damage; changing it changes what a hit deals. */
    public DamageAPI getDamage() {
        return damage;
    }

    /** EMP of a hit: its weapon row's "emp" (0 for an explosion or where it gives none). */
    public float getEmpAmount() {
        return weaponSpec == null ? 0f : weaponSpec.num("emp", 0f);
    }

    /** The damage before modifiers. */
    public float getBaseDamageAmount() {
        return damage.getBaseDamage();
    }

    public float getDamageAmount() {
        return damage.getDamage();
    }

    public DamageType getDamageType() {
        return damage.getType();
    }

    /** Seconds since it was fired. */
    public float getElapsed() {
        return flightTime;
    }

    public boolean didDamage() {
        return didDamage;
    }

    /** Whether its flight is over and it is fading away. */
    public boolean isFading() {
        return flightTime >= maxFlightTime;
    }

    /** Whether it has left the battle (hit something, or its flight ended). */
    public boolean isExpired() {
        return expired;
    }

    /** Host side: it hit something. */
    void setDidDamage() {
        didDamage = true;
    }

    /** Host side: it left the battle. */
    void setExpired() {
        expired = true;
    }

    /** Host side: one frame of flight; false once its flight time is over. */
    boolean fly(float amount) {
        advance(amount);
        flightTime += amount;
        return flightTime < maxFlightTime;
    }
}
