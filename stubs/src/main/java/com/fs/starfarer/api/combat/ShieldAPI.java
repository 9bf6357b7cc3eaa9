// Stand-in for the game's ShieldAPI: a ship's shield, raised or lowered, with its facing, arc and radius; hits within the arc become flux.
// The game's unfold rate is not known here: a raised shield whose active arc was set lower grows back to its full arc at UNFOLD_RATE degrees a second, as the mod's burn drive (which only ever lowers the arc) expects.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class ShieldAPI {
    /** Degrees a second a raised shield's active arc grows back toward its full arc. */
    static final float UNFOLD_RATE = 180f;
    private final ShipAPI ship;
    private final float arc, fluxPerDamage;
    private float facing;
    private Float activeArc;
    private boolean on;

    /** Host side: a shield of arc degrees that turns each point of damage into fluxPerDamage flux. */
    ShieldAPI(ShipAPI ship, float arc, float fluxPerDamage) {
        this.ship = ship;
        this.arc = arc;
        this.fluxPerDamage = fluxPerDamage;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isOff() {
        return !on;
    }

    /** Raises the shield, pointing where the ship does. */
    public void toggleOn() {
        on = true;
        facing = ship.getFacing();
    }

    public void toggleOff() {
        on = false;
    }

    public float getFacing() {
        return facing;
    }

    /** The arc it covers while raised, in degrees. */
    public float getActiveArc() {
        return on ? (activeArc == null ? getArc() : activeArc) : 0f;
    }

    /** Sets the arc covered while raised; it grows back to the full arc while the shield is up. */
    public void setActiveArc(float arc) {
        activeArc = arc;
    }

    /** The full arc: the hull's, with the ship's shield arc bonus. */
    public float getArc() {
        return ship.getMutableStats().getShieldArcBonus().computeEffective(arc);
    }

    /** Moves the shield's centre, given relative to the ship's; kept nowhere (hits are judged from the ship's centre). */
    public void setCenter(float x, float y) {
    }

    public float getFluxPerPointOfDamage() {
        return fluxPerDamage;
    }

    /** Whether a point lies within the raised shield's arc, seen from the ship's centre. */
    public boolean isWithinArc(Vector2f point) {
        if (!on) return false;
        float a = CombatEngineAPI.angle(ship.getLocation(), point);
        float d = ((a - facing) % 360f + 540f) % 360f - 180f;
        return Math.abs(d) <= getActiveArc() * 0.5f;
    }

    /** Host side: one frame; the shield points where the ship does and a raised one unfolds toward its full arc. */
    void advance(float amount) {
        facing = ship.getFacing();
        if (on && activeArc != null) activeArc = activeArc + UNFOLD_RATE * amount >= getArc() ? null : activeArc + UNFOLD_RATE * amount;
    }
}
