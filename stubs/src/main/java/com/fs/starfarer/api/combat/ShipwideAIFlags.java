// Stand-in for the game's ShipwideAIFlags: flags a ship's AIs set for each other, each with an optional datum, that run out after their duration.
package com.fs.starfarer.api.combat;

import java.util.EnumMap;
import java.util.Map;

public class ShipwideAIFlags {
    public enum AIFlags {
        BACK_OFF, DO_NOT_PURSUE, HAS_POTENTIAL_MINE_TRIGGER_NEARBY, MANEUVER_TARGET, MOVEMENT_DEST, NEEDS_HELP,
        OK_TO_CANCEL_SYSTEM_USE_TO_VENT, PURSUING, RUN_QUICKLY, SAFE_VENT, TARGET_FOR_SHIP_SYSTEM, TURN_QUICKLY,
        WANTED_TO_SLOW_DOWN
    }

    private final Map<AIFlags, Float> remaining = new EnumMap<>(AIFlags.class);
    private final Map<AIFlags, Object> custom = new EnumMap<>(AIFlags.class);

    public void setFlag(AIFlags flag, float duration) {
        remaining.put(flag, duration);
    }

    public void setFlag(AIFlags flag, float duration, Object data) {
        remaining.put(flag, duration);
        custom.put(flag, data);
    }

    public void unsetFlag(AIFlags flag) {
        remaining.remove(flag);
        custom.remove(flag);
    }

    public boolean hasFlag(AIFlags flag) {
        return remaining.containsKey(flag);
    }

    /** The datum set with the flag, or null. */
    public Object getCustom(AIFlags flag) {
        return custom.get(flag);
    }

    /** Host side: counts the flags down; a flag whose time is up is unset. */
    public void advance(float amount) {
        for (AIFlags f : AIFlags.values()) {
            Float left = remaining.get(f);
            if (left == null) continue;
            if (left - amount <= 0f) unsetFlag(f);
            else remaining.put(f, left - amount);
        }
    }
}
