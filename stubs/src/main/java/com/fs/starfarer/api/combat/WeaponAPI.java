// Stand-in for the game's weapon: a weapon spec mounted in a slot of a ship.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class WeaponAPI {
    public enum WeaponType {
        BALLISTIC, ENERGY, MISSILE, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, LAUNCH_BAY, STATION_MODULE
    }

    public enum WeaponSize {
        SMALL, MEDIUM, LARGE
    }

    private final WeaponSpecAPI spec;
    private final WeaponSlotAPI slot;
    private final ShipAPI ship;
    private final int maxAmmo;
    private int ammo;

    public WeaponAPI(WeaponSpecAPI spec, WeaponSlotAPI slot, ShipAPI ship) {
        this.spec = spec;
        this.slot = slot;
        this.ship = ship;
        float base = spec.getMaxAmmo();
        if (base >= 0 && spec.getType() == WeaponType.MISSILE)
            base = ship.getMutableStats().getMissileAmmoBonus().computeEffective(base);
        maxAmmo = (int) base;
        ammo = maxAmmo;
    }

    public String getId() {
        return spec.getWeaponId();
    }

    public WeaponSpecAPI getSpec() {
        return spec;
    }

    public WeaponSlotAPI getSlot() {
        return slot;
    }

    public ShipAPI getShip() {
        return ship;
    }

    public WeaponType getType() {
        return spec.getType();
    }

    public int getAmmo() {
        return ammo;
    }

    public int getMaxAmmo() {
        return maxAmmo;
    }

    public void setAmmo(int ammo) {
        this.ammo = ammo;
    }
}
