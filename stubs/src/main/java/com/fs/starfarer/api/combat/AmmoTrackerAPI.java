// Stand-in for the game's AmmoTrackerAPI: a weapon's reloading: ammo regained per second, in batches of its reload size.
package com.fs.starfarer.api.combat;

public class AmmoTrackerAPI {
    private final WeaponAPI weapon;
    private float ammoPerSecond, reloadSize, reloadProgress;

    /** Host side: from the weapon's "ammo/sec" and "reload size". */
    AmmoTrackerAPI(WeaponAPI weapon, float ammoPerSecond, float reloadSize) {
        this.weapon = weapon;
        this.ammoPerSecond = ammoPerSecond;
        this.reloadSize = Math.max(1f, reloadSize);
    }

    /** One more round, up to the weapon's maximum. */
    public void addOneAmmo() {
        weapon.setAmmo(Math.min(weapon.getMaxAmmo(), weapon.getAmmo() + 1));
    }

    public float getAmmoPerSecond() {
        return ammoPerSecond;
    }

    public void setAmmoPerSecond(float ammoPerSecond) {
        this.ammoPerSecond = ammoPerSecond;
    }

    /** The weapon's magazine size, which the tracker fills up to. */
    public void setMaxAmmo(int maxAmmo) {
        weapon.setMaxAmmo(maxAmmo);
    }

    public float getReloadSize() {
        return reloadSize;
    }

    public void setReloadSize(float reloadSize) {
        this.reloadSize = reloadSize;
    }

    /** How far the next batch is, 0..1. */
    public float getReloadProgress() {
        return reloadProgress;
    }

    public void setReloadProgress(float reloadProgress) {
        this.reloadProgress = reloadProgress;
    }

    /**
     * Host side: one frame; below full ammo the progress grows by ammo per second over the reload
     * size (a missile weapon's by the ship's missile ammo regen too), and each full step adds a
     * batch, up to the weapon's maximum.
     */
    void advance(float amount) {
        int max = weapon.getMaxAmmo();
        if (ammoPerSecond <= 0f || max == Integer.MAX_VALUE || weapon.getAmmo() >= max) return;
        float mult = weapon.getType() == WeaponAPI.WeaponType.MISSILE
                ? weapon.getShip().getMutableStats().getMissileAmmoRegenMult().getModifiedValue() : 1f;
        reloadProgress += ammoPerSecond * mult * amount / reloadSize;
        while (reloadProgress >= 1f) {
            reloadProgress -= 1f;
            weapon.setAmmo(Math.min(max, weapon.getAmmo() + (int) reloadSize));
        }
    }
}
