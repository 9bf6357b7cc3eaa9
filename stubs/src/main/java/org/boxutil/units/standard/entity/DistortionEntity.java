// Stand-in for BoxUtil's DistortionEntity (renderer): keeps its sizes and settings, draws nothing.
package org.boxutil.units.standard.entity;

import org.lwjgl.util.vector.Vector2f;

public class DistortionEntity extends BaseEntity {
    private final Vector2f sizeIn = new Vector2f(), sizeFull = new Vector2f(), sizeOut = new Vector2f();
    private float fadeInFactor, powerOut;

    public void setSizeIn(float x, float y) {
        sizeIn.set(x, y);
    }

    public void setSizeFull(float x, float y) {
        sizeFull.set(x, y);
    }

    public void setSizeOut(float x, float y) {
        sizeOut.set(x, y);
    }

    public void setFadeInFactor(float factor) {
        fadeInFactor = factor;
    }

    public void setPowerOut(float power) {
        powerOut = power;
    }
}
