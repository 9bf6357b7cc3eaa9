/*
 * Interface for a system that is advanced each frame, takes energy charge, reports full and
 * overload state, can be toggled, and looks up a CTBEnergyCoreScript for a ship.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;

public interface CTBEnergyChargeSys {
    CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean host);
    public void advance(float amount);
    public void EnergyCharge(float amount);
    public float getEnergyReq(float amount);
    public boolean isFullyCharged();
    public boolean isOverload();
    public void Toogle(boolean on);
}
