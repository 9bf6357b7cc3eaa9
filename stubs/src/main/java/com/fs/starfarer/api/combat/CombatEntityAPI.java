// Stand-in for the game's combat entity: position, motion, owner, hit points, collision and custom data.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.util.HashMap;
import java.util.Map;

public class CombatEntityAPI {
    protected final Vector2f location = new Vector2f();
    protected final Vector2f velocity = new Vector2f();
    protected float facing, angularVelocity, collisionRadius, hitpoints, maxHitpoints, mass;
    protected int owner;
    protected CollisionClass collisionClass = CollisionClass.SHIP;
    private final Map<String, Object> customData = new HashMap<>();

    public Vector2f getLocation() {
        return location;
    }

    public Vector2f getVelocity() {
        return velocity;
    }

    public float getFacing() {
        return facing;
    }

    public void setFacing(float facing) {
        this.facing = facing;
    }

    public float getAngularVelocity() {
        return angularVelocity;
    }

    public void setAngularVelocity(float angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    public float getCollisionRadius() {
        return collisionRadius;
    }

    public float getMass() {
        return mass;
    }

    public float getHitpoints() {
        return hitpoints;
    }

    public void setHitpoints(float hitpoints) {
        this.hitpoints = hitpoints;
    }

    public float getMaxHitpoints() {
        return maxHitpoints;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public CollisionClass getCollisionClass() {
        return collisionClass;
    }

    public void setCollisionClass(CollisionClass collisionClass) {
        this.collisionClass = collisionClass;
    }

    /** The entity's shield; a plain entity has none. */
    public ShieldAPI getShield() {
        return null;
    }

    /** The entity's exact outline; a plain entity has none and is a circle. */
    public BoundsAPI getExactBounds() {
        return null;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(String key, Object data) {
        customData.put(key, data);
    }

    public void removeCustomData(String key) {
        customData.remove(key);
    }

    /** Host side: one frame of motion. */
    protected void advance(float amount) {
        location.x += velocity.x * amount;
        location.y += velocity.y * amount;
        facing += angularVelocity * amount;
    }

    /** Host side: what the engine's applyDamage does to this entity; the plain entity loses hit points. */
    protected void takeDamage(float damage, Object source, com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI result) {
        float toHull = Math.min(hitpoints, damage);
        hitpoints -= toHull;
        result.setDamageToHull(toHull);
    }
}
