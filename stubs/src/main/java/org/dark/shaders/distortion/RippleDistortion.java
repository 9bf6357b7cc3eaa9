// Stand-in for GraphicsLib's RippleDistortion (renderer): keeps its place, motion and settings, draws nothing.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class RippleDistortion implements DistortionAPI {
    private final Vector2f location, velocity;
    private float size, intensity, frameRate, fadeInSizeTime, fadeOutIntensityTime, arcStart, arcEnd;

    public RippleDistortion(Vector2f location, Vector2f velocity) {
        this.location = new Vector2f(location);
        this.velocity = new Vector2f(velocity);
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void fadeInSize(float time) {
        fadeInSizeTime = time;
    }

    public void fadeOutIntensity(float time) {
        fadeOutIntensityTime = time;
    }

    public void setArc(float start, float end) {
        arcStart = start;
        arcEnd = end;
    }
}
