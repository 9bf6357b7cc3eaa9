// Stand-in for the game's DamageType.
package com.fs.starfarer.api.combat;

public enum DamageType {
    KINETIC(2f), HIGH_EXPLOSIVE(0.5f), FRAGMENTATION(0.25f), ENERGY(1f), OTHER(1f);

    private final float shieldMult;

    DamageType(float shieldMult) {
        this.shieldMult = shieldMult;
    }

    public float getShieldMult() {
        return shieldMult;
    }
}
