// Stand-in for the game's DamagingExplosionSpec: the size, damage and collision of an explosion the engine spawns; damage falls from the core to the edge.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

public class DamagingExplosionSpec implements Cloneable {
    private final float radius, coreRadius, minDamage;
    private float maxDamage;
    private CollisionClass collisionClass;
    private DamageType damageType = DamageType.HIGH_EXPLOSIVE;

    public DamagingExplosionSpec(float delay, float radius, float coreRadius, float maxDamage, float minDamage,
                                 CollisionClass collisionClass, CollisionClass collisionClassByFighter,
                                 float particleSize, float particleBrightness, float duration, int particleCount,
                                 Color particleColor, Color explosionColor) {
        this.radius = radius;
        this.coreRadius = coreRadius;
        this.maxDamage = maxDamage;
        this.minDamage = minDamage;
        this.collisionClass = collisionClass;
    }

    /** The radius of a ship's own death explosion: its collision radius plus half again. */
    public static float getShipExplosionRadius(ShipAPI ship) {
        return ship.getCollisionRadius() * 1.5f;
    }

    /**
     * A ship's own death explosion: its explosion radius (times its "explosion_radius_mult"), the
     * core half of it, high explosive damage of a quarter of its hull (times its
     * "explosion_damage_mult") at the core and half that at the edge, hitting ships.
     */
    public static DamagingExplosionSpec explosionSpecForShip(ShipAPI ship) {
        var dyn = ship.getMutableStats().getDynamic();
        float r = getShipExplosionRadius(ship) * dyn.getValue("explosion_radius_mult");
        float dmg = ship.getMaxHitpoints() * 0.25f * dyn.getValue("explosion_damage_mult");
        return new DamagingExplosionSpec(0f, r, r * 0.5f, dmg, dmg * 0.5f, CollisionClass.HITS_SHIPS_AND_ASTEROIDS,
                CollisionClass.HITS_SHIPS_AND_ASTEROIDS, 0f, 0f, 0f, 0, Color.WHITE, Color.WHITE);
    }

    public void setMaxDamage(float maxDamage) {
        this.maxDamage = maxDamage;
    }

    /** Renderer: whether the explosion is drawn; only recorded. */
    public void setShowGraphic(boolean showGraphic) {
    }

    public float getRadius() {
        return radius;
    }

    public float getCoreRadius() {
        return coreRadius;
    }

    public float getMaxDamage() {
        return maxDamage;
    }

    /** Damage at a distance from the centre: the full damage within the core, falling evenly to the least at the edge. */
    public float getDamageAt(float distance) {
        if (distance <= coreRadius || radius <= coreRadius) return maxDamage;
        float f = Math.min(1f, (distance - coreRadius) / (radius - coreRadius));
        return maxDamage + (minDamage - maxDamage) * f;
    }

    public DamageType getDamageType() {
        return damageType;
    }

    public void setDamageType(DamageType damageType) {
        this.damageType = damageType;
    }

    public CollisionClass getCollisionClass() {
        return collisionClass;
    }

    public void setCollisionClass(CollisionClass collisionClass) {
        this.collisionClass = collisionClass;
    }

    public void setCollisionClassByFighter(CollisionClass collisionClassByFighter) {
    }

    /** A copy whose settings can change without changing this spec. */
    @Override
    public DamagingExplosionSpec clone() {
        try {
            return (DamagingExplosionSpec) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
