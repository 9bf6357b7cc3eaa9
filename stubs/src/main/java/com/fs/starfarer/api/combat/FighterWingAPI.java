// Stand-in for the game's FighterWingAPI: a wing's spec and the carrier that launched it (the host forms no wings).
package com.fs.starfarer.api.combat;

public class FighterWingAPI {
    private ShipAPI sourceShip;

    private com.fs.starfarer.api.loading.FighterWingSpecAPI spec;

    /** The wing's spec; null for a wing the host made without one. */
    public com.fs.starfarer.api.loading.FighterWingSpecAPI getSpec() {
        return spec;
    }

    public ShipAPI getSourceShip() {
        return sourceShip;
    }
}
