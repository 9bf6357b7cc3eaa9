// Stand-in for the game's reputation levels: each covers a range of relationship values from -1 to 1.
package com.fs.starfarer.api.campaign;

public enum RepLevel {
    HOSTILE(-1f, -0.5f), NEUTRAL(-0.5f, 0.25f), FAVORABLE(0.25f, 0.5f), WELCOMING(0.5f, 0.75f), COOPERATIVE(0.75f, 1f);

    private final float min, max;

    RepLevel(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** The lowest relationship value of the level. */
    public float getMin() {
        return min;
    }

    /** The highest relationship value of the level. */
    public float getMax() {
        return max;
    }

    /** The level a relationship value falls in: -0.5 and below is hostile, from 0.25 favorable, from 0.5 welcoming, from 0.75 cooperative. */
    public static RepLevel getLevelFor(float rel) {
        if (rel <= HOSTILE.max) return HOSTILE;
        if (rel < FAVORABLE.min) return NEUTRAL;
        if (rel < WELCOMING.min) return FAVORABLE;
        if (rel < COOPERATIVE.min) return WELCOMING;
        return COOPERATIVE;
    }

    /** The third threshold: where welcoming starts. */
    public static float getT3() {
        return WELCOMING.min;
    }

    /** The level's name, plain: its id. */
    public String getDisplayName() {
        return name();
    }
}
