// Stand-in for GraphicsLib's RippleDistortion (renderer): a ripple that keeps nothing and draws nothing.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class RippleDistortion implements DistortionAPI {
    public RippleDistortion(Vector2f location, Vector2f velocity) {
    }

    public void setSize(float size) {
    }

    public void setIntensity(float intensity) {
    }

    public void setFrameRate(float frameRate) {
    }

    public void fadeInSize(float time) {
    }

    public void fadeOutIntensity(float time) {
    }

    public void setArc(float start, float end) {
    }
}
