// Stand-in for BoxUtil's DistortionEntity (renderer): a distortion that keeps nothing and draws nothing.
package org.boxutil.units.standard.entity;

public class DistortionEntity extends BaseEntity {
    public void setSizeIn(float x, float y) {
    }

    public void setSizeFull(float x, float y) {
    }

    public void setSizeOut(float x, float y) {
    }

    public void setFadeInFactor(float factor) {
    }

    public void setPowerOut(float power) {
    }
}
