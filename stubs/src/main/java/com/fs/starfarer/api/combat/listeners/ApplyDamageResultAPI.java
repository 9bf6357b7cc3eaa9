// Stand-in for the game's damage result: how much of a hit went to shields, armour and hull, and its EMP.
package com.fs.starfarer.api.combat.listeners;

public class ApplyDamageResultAPI {
    private float damageToHull, totalDamageToArmor, empDamage;

    public float getDamageToHull() {
        return damageToHull;
    }

    public void setDamageToHull(float v) {
        damageToHull = v;
    }

    public float getTotalDamageToArmor() {
        return totalDamageToArmor;
    }

    public void setTotalDamageToArmor(float v) {
        totalDamageToArmor = v;
    }

    /** The EMP the hit dealt. */
    public float getEmpDamage() {
        return empDamage;
    }

    public void setEmpDamage(float v) {
        empDamage = v;
    }
}
