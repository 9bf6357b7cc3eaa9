// Stand-in for the game's CombatListenerManagerAPI: a ship's listeners, added and removed through it.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.ShipAPI;

public class CombatListenerManagerAPI {
    private final ShipAPI ship;

    public CombatListenerManagerAPI(ShipAPI ship) {
        this.ship = ship;
    }

    public void removeListener(Object listener) {
        ship.removeListener(listener);
    }
}
