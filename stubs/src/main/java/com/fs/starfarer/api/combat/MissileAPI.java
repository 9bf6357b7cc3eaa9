// Stand-in for the game's missile: a projectile whose flight time can be read and set.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class MissileAPI extends DamagingProjectileAPI {
    public MissileAPI(ShipAPI source, WeaponAPI weapon, WeaponSpecAPI spec) {
        super(source, weapon, spec);
        collisionClass = CollisionClass.MISSILE_FF;
    }

    public float getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(float flightTime) {
        this.flightTime = flightTime;
    }

    public float getMaxFlightTime() {
        return maxFlightTime;
    }
}
