// Stand-in for the game's FighterWingAPI: a wing of fighters and the carrier that launched it.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.List;

public class FighterWingAPI {
    private final ShipAPI sourceShip;
    private final List<ShipAPI> wingMembers = new ArrayList<>();

    private com.fs.starfarer.api.loading.FighterWingSpecAPI spec;

    /** Host side: a wing launched from a carrier. */
    public FighterWingAPI(ShipAPI sourceShip) {
        this.sourceShip = sourceShip;
    }

    /** Host side: a wing of that spec launched from a carrier. */
    public FighterWingAPI(ShipAPI sourceShip, com.fs.starfarer.api.loading.FighterWingSpecAPI spec) {
        this(sourceShip);
        this.spec = spec;
    }

    /** The wing's spec; null for a wing the host made without one. */
    public com.fs.starfarer.api.loading.FighterWingSpecAPI getSpec() {
        return spec;
    }

    public ShipAPI getSourceShip() {
        return sourceShip;
    }

    public List<ShipAPI> getWingMembers() {
        return wingMembers;
    }
}
