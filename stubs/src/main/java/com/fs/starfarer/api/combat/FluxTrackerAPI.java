// Stand-in for the game's flux tracker: flux rises with firing, dissipates every second, overloads at the cap, and venting empties it.
package com.fs.starfarer.api.combat;

public class FluxTrackerAPI {
    /** Seconds an overload lasts. */
    private static final float OVERLOAD_TIME = 5f;
    private final ShipAPI ship;
    private float currFlux, overload;
    private boolean venting;

    FluxTrackerAPI(ShipAPI ship) {
        this.ship = ship;
    }

    public float getCurrFlux() {
        return currFlux;
    }

    public float getMaxFlux() {
        return ship.getMutableStats().getFluxCapacity().getModifiedValue();
    }

    public float getFluxLevel() {
        float max = getMaxFlux();
        return max <= 0 ? 0f : currFlux / max;
    }

    public void increaseFlux(float amount, boolean hardFlux) {
        currFlux = Math.min(getMaxFlux(), currFlux + amount);
        if (currFlux >= getMaxFlux() && getMaxFlux() > 0) overload = OVERLOAD_TIME;
    }

    public void decreaseFlux(float amount) {
        currFlux = Math.max(0f, currFlux - amount);
    }

    public boolean isOverloaded() {
        return overload > 0;
    }

    public boolean isVenting() {
        return venting;
    }

    public boolean isOverloadedOrVenting() {
        return isOverloaded() || isVenting();
    }

    /** Host side: starts venting unless overloaded. */
    void ventFlux() {
        if (!isOverloaded() && currFlux > 0) venting = true;
    }

    /** Host side: one frame; an overload ends with the flux emptied, venting dissipates twice as fast. */
    void advance(float amount) {
        if (overload > 0) {
            overload -= amount;
            if (overload <= 0) currFlux = 0f;
            return;
        }
        float rate = ship.getMutableStats().getFluxDissipation().getModifiedValue() * (venting ? 2f : 1f);
        decreaseFlux(rate * amount);
        if (currFlux == 0f) venting = false;
    }
}
