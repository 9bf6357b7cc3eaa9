// Stand-in for BoxUtil's FlareEntity (renderer): a flare that keeps nothing and draws nothing.
package org.boxutil.units.standard.entity;

import java.awt.Color;

/**
 * All ten methods have empty bodies, so no flare setting is stored.
 */
public class FlareEntity extends BaseEntity {
    public void setSize(float width, float height) {
    }

    public void setFlick(boolean flick) {
    }

    public void setFlickWhenPaused(boolean flickWhenPaused) {
    }

    public void setSmoothDisc() {
    }

    public void setFringeColor(Color color) {
    }

    public void setCoreColor(Color color) {
    }

    public void setCoreAlpha(float alpha) {
    }

    public void setFringeAlpha(float alpha) {
    }

    public void setNoisePower(float power) {
    }

    public void autoAspect() {
    }
}
