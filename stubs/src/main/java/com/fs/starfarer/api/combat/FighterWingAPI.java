// Stand-in for the game's FighterWingAPI: a wing of fighters and the carrier that launched it.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.List;

public class FighterWingAPI {
    private final ShipAPI sourceShip;
    private final List<ShipAPI> wingMembers = new ArrayList<>();

    /** Host side: a wing launched from a carrier. */
    public FighterWingAPI(ShipAPI sourceShip) {
        this.sourceShip = sourceShip;
    }

    public ShipAPI getSourceShip() {
        return sourceShip;
    }

    public List<ShipAPI> getWingMembers() {
        return wingMembers;
    }
}
