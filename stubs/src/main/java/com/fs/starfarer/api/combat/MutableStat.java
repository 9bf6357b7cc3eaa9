// Stand-in for the game's MutableStat: a base value and the modifiers of StatBonus.
package com.fs.starfarer.api.combat;

public class MutableStat extends StatBonus {
    private float base;

    public MutableStat(float base) {
        this.base = base;
    }

    public void setBaseValue(float base) {
        this.base = base;
    }

    public float getModifiedValue() {
        return computeEffective(base);
    }

    /** The modified value, rounded down. */
    public int getModifiedInt() {
        return (int) getModifiedValue();
    }
}
