/*
 * Interface for an object that owns a group of CTBEnergyChargeSys shields, is advanced by frame
 * time, and reports overload, activity and recent-hit state.
 */
package data.scripts.impl;

import java.util.List;

public interface CTBBasicShieldBlockControl {
    public void addShield(CTBEnergyChargeSys sys);
    public void reportShieldOverload(CTBEnergyChargeSys sys, boolean isShow);
    public void advance(float amount);
    public boolean isActive();
    public List<CTBEnergyChargeSys> getAllShields();
    public boolean isOverload();
    public float getSinceLastDamageTaken();
    public boolean wasHit();
}
