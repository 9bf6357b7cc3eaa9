// Stand-in for BoxUtil's FlareEntity (renderer): keeps its size, colours and settings, draws nothing.
package org.boxutil.units.standard.entity;

import java.awt.Color;

public class FlareEntity extends BaseEntity {
    private float width, height, coreAlpha, fringeAlpha, noisePower;
    private boolean flick, flickWhenPaused, smoothDisc, autoAspect;
    private Color fringeColor, coreColor;

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setFlick(boolean flick) {
        this.flick = flick;
    }

    public void setFlickWhenPaused(boolean flickWhenPaused) {
        this.flickWhenPaused = flickWhenPaused;
    }

    public void setSmoothDisc() {
        smoothDisc = true;
    }

    public void setFringeColor(Color color) {
        fringeColor = color;
    }

    public void setCoreColor(Color color) {
        coreColor = color;
    }

    public void setCoreAlpha(float alpha) {
        coreAlpha = alpha;
    }

    public void setFringeAlpha(float alpha) {
        fringeAlpha = alpha;
    }

    public void setNoisePower(float power) {
        noisePower = power;
    }

    public void autoAspect() {
        autoAspect = true;
    }
}
