// Stand-in for the game's IntervalUtil: a timer that elapses after a random time between its bounds, then starts again.
package com.fs.starfarer.api.util;

public class IntervalUtil {
    private final float min, max;
    private float interval, elapsed;
    private boolean elapsedNow;

    public IntervalUtil(float min, float max) {
        this.min = min;
        this.max = max;
        interval = next();
    }

    private float next() {
        return min + (max - min) * Misc.random.nextFloat();
    }

    public void advance(float amount) {
        elapsed += amount;
        elapsedNow = elapsed >= interval;
        if (elapsedNow) {
            elapsed -= interval;
            interval = next();
        }
    }

    public void setElapsed(float elapsed) {
        this.elapsed = elapsed;
    }

    public boolean intervalElapsed() {
        return elapsedNow;
    }

    /** The upper bound of the interval. */
    public float getMaxInterval() {
        return max;
    }
}
