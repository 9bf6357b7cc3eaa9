// Stand-in for GraphicsLib's WaveDistortion (renderer): keeps its place, motion and settings and whether it fades, draws nothing.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class WaveDistortion implements DistortionAPI {
    private final Vector2f location, velocity;
    private float size, intensity, lifetime = -1f, fadeOutIntensityTime;
    private boolean flipped, fading;

    public WaveDistortion(Vector2f location, Vector2f velocity) {
        this.location = new Vector2f(location);
        this.velocity = new Vector2f(velocity);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setSize(float size) {
        this.size = size;
    }

    /** Inverts the wave. */
    public void flip(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFading() {
        return fading;
    }

    /** Starts fading its intensity out over the given seconds. */
    public void fadeOutIntensity(float time) {
        fadeOutIntensityTime = time;
        fading = true;
    }

    /** Seconds it lasts; 0 ends it. */
    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public void setLocation(Vector2f location) {
        this.location.set(location);
    }

    public float getLifetime() {
        return lifetime;
    }
}
