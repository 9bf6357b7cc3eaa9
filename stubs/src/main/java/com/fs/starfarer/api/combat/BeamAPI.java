// Stand-in for the game's BeamAPI: the beam of a firing beam weapon for one frame: from the weapon to what it hits, with its damage.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class BeamAPI {
    private final WeaponAPI weapon;
    private final Vector2f from = new Vector2f(), to = new Vector2f();
    private final DamageAPI damage;
    private CombatEntityAPI damageTarget;
    /** Host side: the seconds it has fired and the damage it has dealt, for the log. */
    float seconds, dealt;

    /** Host side: the beam of a weapon; its damage is per second. */
    BeamAPI(WeaponAPI weapon, float damagePerSecond, DamageType type) {
        this.weapon = weapon;
        damage = new DamageAPI(damagePerSecond, type, weapon.getShip().getMutableStats());
    }

    private float width = -1f;

    /** Renderer: how wide it is drawn: the .wpn's "width" (10 where it gives none) unless set. */
    public float getWidth() {
        return width >= 0 ? width : (float) weapon.getSpec().getWpn().optDouble("width", 10);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /** How bright the beam is: its weapon's charge level, 1 while it fires, falling as it winds down. */
    public float getBrightness() {
        return weapon.getChargeLevel();
    }

    /** Renderer: the beam's colours; only kept. */
    public void setCoreColor(java.awt.Color color) {
    }

    public void setFringeColor(java.awt.Color color) {
    }

    public WeaponAPI getWeapon() {
        return weapon;
    }

    public ShipAPI getSource() {
        return weapon.getShip();
    }

    public Vector2f getFrom() {
        return from;
    }

    public Vector2f getTo() {
        return to;
    }

    public float getLength() {
        return Vector2f.sub(to, from, null).length();
    }

    public DamageAPI getDamage() {
        return damage;
    }

    /** What the beam hits this frame, or null. */
    public CombatEntityAPI getDamageTarget() {
        return damageTarget;
    }

    /**
     * Host side: aims the beam from the weapon at a target (null: out to its range) for this frame.
     * It hits where it first meets the target: the edge of its raised shield, where that edge
     * faces the beam within the shield's arc, else its outline (its collision circle without one).
     */
    void aim(CombatEntityAPI target) {
        damageTarget = target;
        from.set(weapon.getLocation());
        if (target != null) {
            Vector2f back = Vector2f.sub(from, target.getLocation(), null);
            if (back.lengthSquared() > 0) back.normalise();
            Vector2f edge = new Vector2f(target.getLocation().x + back.x * target.getCollisionRadius(),
                    target.getLocation().y + back.y * target.getCollisionRadius());
            Vector2f hull = target.getShield() != null && target.getShield().isWithinArc(edge) ? null
                    : org.lazywizard.lazylib.CollisionUtils.getCollisionPoint(from, target.getLocation(), target);
            to.set(hull != null ? hull : edge);
        } else {
            double a = Math.toRadians(weapon.getCurrAngle());
            to.set(from.x + (float) Math.cos(a) * weapon.getRange(), from.y + (float) Math.sin(a) * weapon.getRange());
        }
    }
}
