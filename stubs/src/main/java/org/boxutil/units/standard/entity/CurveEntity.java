// Stand-in for BoxUtil's CurveEntity (renderer): a line, circle or strip that keeps only its material data and draws nothing.
package org.boxutil.units.standard.entity;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.List;

public class CurveEntity extends BaseEntity {
    private final MaterialData materialData = new MaterialData();

    /** The first argument is null at every call. */
    public CurveEntity initLine(Object first, float length, Color startColor, Color endColor, float width) {
        return this;
    }

    /** The first argument is null at every call. */
    public CurveEntity initCircle(Object first, float radius, Color startColor, Color endColor, float width) {
        return this;
    }

    public CurveEntity initLineStrip(List<Vector2f> points, Color startColor, Color endColor, float width, boolean closed) {
        return this;
    }

    public MaterialData getMaterialData() {
        return materialData;
    }

    public void setInterpolation(short interpolation) {
    }

    public void setTexturePixels(float pixels) {
    }

    public void setTextureSpeed(float speed) {
    }

    public void setFillEndAlpha(float alpha) {
    }

    public void setFillEndFactor(float factor) {
    }

    public void setModelMatrix(Matrix4f matrix) {
    }
}
