// Stand-in for the game's engine controller: the ship's engines (from its hull's engineSlots) and the movement orders of this frame.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ShipEngineControllerAPI {
    private final ShipAPI ship;
    private final List<ShipEngineAPI> engines = new ArrayList<>();
    final Set<ShipCommand> orders = EnumSet.noneOf(ShipCommand.class);

    /** The ship's engines each hold an equal share of the hull's hitpoints. */
    ShipEngineControllerAPI(ShipAPI ship) {
        this.ship = ship;
        List<EngineSlotAPI> slots = ship.getHullSpec().getEngineSlots();
        for (EngineSlotAPI slot : slots) engines.add(new ShipEngineAPI(new EngineSlotAPI(slot), ship.getMaxHitpoints() / slots.size()));
    }

    /** A missile's controller: its orders only, no engine slots. */
    ShipEngineControllerAPI() {
        this.ship = null;
    }

    public List<ShipEngineAPI> getShipEngines() {
        return engines;
    }

    /** Whether every engine of the ship is out; a missile's controller (no engines) never is. */
    public boolean isFlamedOut() {
        if (engines.isEmpty()) return false;
        for (ShipEngineAPI e : engines) if (!e.isDisabled()) return false;
        return true;
    }

    /** Whether the engines are going out right now; the stand-in's engines go out at once, with no such spell. */
    public boolean isFlamingOut() {
        return false;
    }

    public boolean isAccelerating() {
        return orders.contains(ShipCommand.ACCELERATE);
    }

    public boolean isAcceleratingBackwards() {
        return orders.contains(ShipCommand.ACCELERATE_BACKWARDS);
    }

    public boolean isDecelerating() {
        return orders.contains(ShipCommand.DECELERATE);
    }

    public boolean isTurningLeft() {
        return orders.contains(ShipCommand.TURN_LEFT);
    }

    public boolean isTurningRight() {
        return orders.contains(ShipCommand.TURN_RIGHT);
    }

    public boolean isStrafingLeft() {
        return orders.contains(ShipCommand.STRAFE_LEFT);
    }

    public boolean isStrafingRight() {
        return orders.contains(ShipCommand.STRAFE_RIGHT);
    }

    /** Shifts the flames toward a colour for a while, keyed by the caller (renderer: nothing is drawn). */
    public void fadeToOtherColor(Object key, Color color, Color contrailColor, float effectLevel, float maxBlend) {
    }

    /** Lengthens and widens the flames for this frame, keyed by the caller (renderer: nothing is drawn). */
    public void extendFlame(Object key, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction) {
    }

    public void setFlameLevel(EngineSlotAPI slot, float level) {
    }

    /** The share of engines that are out (0 for a ship without engines). */
    public float computeDisabledFraction() {
        if (engines.isEmpty()) return 0f;
        int out = 0;
        for (ShipEngineAPI e : engines) if (e.isDisabled()) out++;
        return out / (float) engines.size();
    }

    public class ShipEngineAPI {
        private final EngineSlotAPI slot;
        private final float maxHitpoints;
        private float hitpoints;

        ShipEngineAPI(EngineSlotAPI slot, float maxHitpoints) {
            this.slot = slot;
            this.maxHitpoints = hitpoints = maxHitpoints;
        }

        public float getHitpoints() {
            return hitpoints;
        }

        public float getMaxHitpoints() {
            return maxHitpoints;
        }

        /** Engines in the stand-in are never knocked out for good. */
        public boolean isPermanentlyDisabled() {
            return false;
        }

        public EngineSlotAPI getEngineSlot() {
            return slot;
        }

        /** Where the engine is now: its slot on the moving, turning ship. */
        public Vector2f getLocation() {
            return ship.toWorld(slot.getLocation());
        }

        /** Out while it has no hitpoints left. */
        public boolean isDisabled() {
            return hitpoints <= 0;
        }

        public void setHitpoints(float hitpoints) {
            this.hitpoints = Math.max(0f, Math.min(maxHitpoints, hitpoints));
        }

        /** Back to full hitpoints, and so running again. */
        public void repair() {
            hitpoints = maxHitpoints;
        }
    }
}
