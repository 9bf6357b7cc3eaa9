// Stand-in for the game's DeployedFleetMemberAPI: a ship in battle as its side's fleet manager knows it.
package com.fs.starfarer.api.combat;

public class DeployedFleetMemberAPI {
    private final ShipAPI ship;

    DeployedFleetMemberAPI(ShipAPI ship) {
        this.ship = ship;
    }

    public ShipAPI getShip() {
        return ship;
    }
}
