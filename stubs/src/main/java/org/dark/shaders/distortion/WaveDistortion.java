// Stand-in for GraphicsLib's WaveDistortion (renderer): keeps its lifetime and whether it fades, draws nothing.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class WaveDistortion implements DistortionAPI {
    private float lifetime = -1f;
    private boolean fading;

    public WaveDistortion(Vector2f location, Vector2f velocity) {
    }

    public void setIntensity(float intensity) {
    }

    public void setSize(float size) {
    }

    /** Inverts the wave. */
    public void flip(boolean flipped) {
    }

    public boolean isFading() {
        return fading;
    }

    /** Starts fading its intensity out over the given seconds. */
    public void fadeOutIntensity(float time) {
        fading = true;
    }

    /** Seconds it lasts; 0 ends it. */
    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public void setLocation(Vector2f location) {
    }

    public float getLifetime() {
        return lifetime;
    }
}
