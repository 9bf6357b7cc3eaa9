// Stand-in for the game's IntervalUtil: a timer that elapses after a random interval between its bounds, then starts again.
package com.fs.starfarer.api.util;

public class IntervalUtil {
    private final float minInterval, maxInterval;
    private float interval, elapsed;
    private boolean intervalElapsed;

    public IntervalUtil(float minInterval, float maxInterval) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        interval = next();
    }

    private float next() {
        return minInterval + (maxInterval - minInterval) * Misc.random.nextFloat();
    }

    public void advance(float amount) {
        elapsed += amount;
        intervalElapsed = elapsed >= interval;
        if (intervalElapsed) {
            elapsed -= interval;
            interval = next();
        }
    }

    public boolean intervalElapsed() {
        return intervalElapsed;
    }
}
