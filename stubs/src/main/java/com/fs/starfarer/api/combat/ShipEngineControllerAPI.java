// Stand-in for the game's engine controller: the ship's engines (from its hull's engineSlots) and the movement orders of this frame.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ShipEngineControllerAPI {
    private final ShipAPI ship;
    private final List<ShipEngineAPI> engines = new ArrayList<>();
    final Set<ShipCommand> orders = EnumSet.noneOf(ShipCommand.class);

    ShipEngineControllerAPI(ShipAPI ship) {
        this.ship = ship;
        for (EngineSlotAPI slot : ship.getHullSpec().getEngineSlots()) engines.add(new ShipEngineAPI(slot));
    }

    public List<ShipEngineAPI> getShipEngines() {
        return engines;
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

    public void setFlameLevel(EngineSlotAPI slot, float level) {
        for (ShipEngineAPI e : engines) if (e.slot == slot) e.flameLevel = level;
    }

    public class ShipEngineAPI {
        private final EngineSlotAPI slot;
        private float flameLevel;

        ShipEngineAPI(EngineSlotAPI slot) {
            this.slot = slot;
        }

        public EngineSlotAPI getEngineSlot() {
            return slot;
        }

        /** Where the engine is now: its slot on the moving, turning ship. */
        public Vector2f getLocation() {
            return ship.toWorld(slot.getLocation());
        }

        public boolean isDisabled() {
            return false;
        }

        /** Host side: the flame level last set. */
        public float getFlameLevel() {
            return flameLevel;
        }
    }
}
