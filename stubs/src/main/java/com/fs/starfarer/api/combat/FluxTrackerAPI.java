// Stand-in for the game's flux tracker: flux rises with firing, dissipates every second, overloads at the cap, and venting empties it.
package com.fs.starfarer.api.combat;

public class FluxTrackerAPI {
    /** Seconds an overload lasts. */
    private static final float OVERLOAD_TIME = 5f;
    private final ShipAPI ship;
    private float currFlux, hardFlux, overload;
    private boolean venting;

    FluxTrackerAPI(ShipAPI ship) {
        this.ship = ship;
    }

    public float getCurrFlux() {
        return currFlux;
    }

    /** The part of the flux that is hard flux. */
    public float getHardFlux() {
        return hardFlux;
    }

    /** Sets the flux, within 0 and the cap; the hard part never exceeds it. */
    public void setCurrFlux(float flux) {
        currFlux = Math.max(0f, Math.min(getMaxFlux(), flux));
        hardFlux = Math.min(hardFlux, currFlux);
    }

    /** Sets the hard part of the flux, within 0 and the flux. */
    public void setHardFlux(float flux) {
        hardFlux = Math.max(0f, Math.min(currFlux, flux));
    }

    public float getMaxFlux() {
        return ship.getMutableStats().getFluxCapacity().getModifiedValue();
    }

    public float getFluxLevel() {
        float max = getMaxFlux();
        return max <= 0 ? 0f : currFlux / max;
    }

    /** Adds flux (to the hard part too when hardFlux), up to the cap; reaching the cap overloads. */
    public void increaseFlux(float amount, boolean hardFlux) {
        float before = currFlux;
        currFlux = Math.min(getMaxFlux(), currFlux + amount);
        if (hardFlux) this.hardFlux += currFlux - before;
        if (currFlux >= getMaxFlux() && getMaxFlux() > 0) overload = OVERLOAD_TIME;
    }

    public void decreaseFlux(float amount) {
        currFlux = Math.max(0f, currFlux - amount);
        hardFlux = Math.min(hardFlux, currFlux);
    }

    public boolean isOverloaded() {
        return overload > 0;
    }

    /** Seconds left of the current overload; 0 when not overloaded. */
    public float getOverloadTimeRemaining() {
        return Math.max(0f, overload);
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
            if (overload <= 0) currFlux = hardFlux = 0f;
            return;
        }
        float rate = ship.getMutableStats().getFluxDissipation().getModifiedValue()
                * (venting ? 2f * ship.getMutableStats().getVentRateMult().getModifiedValue() : 1f);
        decreaseFlux(rate * amount);
        if (currFlux == 0f) venting = false;
    }
}
