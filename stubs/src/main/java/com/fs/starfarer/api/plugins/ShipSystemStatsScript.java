// Stand-in for the game's ShipSystemStatsScript: a ship system's statsScript, applied while the system runs.
package com.fs.starfarer.api.plugins;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;

public interface ShipSystemStatsScript {
    enum State {
        IN, ACTIVE, OUT, COOLDOWN, IDLE
    }

    class StatusData {
        public String text;
        public boolean isDebuff;

        public StatusData(String text, boolean isDebuff) {
            this.text = text;
            this.isDebuff = isDebuff;
        }
    }

    void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel);

    void unapply(MutableShipStatsAPI stats, String id);

    StatusData getStatusData(int index, State state, float effectLevel);

    /** Whether the system may start now (asked when it is used). */
    default boolean isUsable(com.fs.starfarer.api.combat.ShipSystemAPI system, com.fs.starfarer.api.combat.ShipAPI ship) {
        return true;
    }

    /** The line shown beside the system's name; null shows the state. */
    default String getInfoText(com.fs.starfarer.api.combat.ShipSystemAPI system, com.fs.starfarer.api.combat.ShipAPI ship) {
        return null;
    }
}
