// Stand-in for BoxUtil's CurveEntity (renderer): keeps its shape (line, circle or strip), colours, material and settings, draws nothing.
package org.boxutil.units.standard.entity;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CurveEntity extends BaseEntity {
    private final MaterialData materialData = new MaterialData();
    private float length, radius, width, texturePixels, textureSpeed, fillEndAlpha, fillEndFactor;
    private List<Vector2f> points;
    private boolean closed;
    private Color startColor, endColor;
    private short interpolation;
    private Matrix4f modelMatrix;

    /** The first argument is null at every call. */
    public CurveEntity initLine(Object first, float length, Color startColor, Color endColor, float width) {
        this.length = length;
        return init(startColor, endColor, width);
    }

    /** The first argument is null at every call. */
    public CurveEntity initCircle(Object first, float radius, Color startColor, Color endColor, float width) {
        this.radius = radius;
        return init(startColor, endColor, width);
    }

    public CurveEntity initLineStrip(List<Vector2f> points, Color startColor, Color endColor, float width, boolean closed) {
        this.points = new ArrayList<>(points);
        this.closed = closed;
        return init(startColor, endColor, width);
    }

    private CurveEntity init(Color startColor, Color endColor, float width) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.width = width;
        return this;
    }

    public MaterialData getMaterialData() {
        return materialData;
    }

    public void setInterpolation(short interpolation) {
        this.interpolation = interpolation;
    }

    public void setTexturePixels(float pixels) {
        texturePixels = pixels;
    }

    public void setTextureSpeed(float speed) {
        textureSpeed = speed;
    }

    public void setFillEndAlpha(float alpha) {
        fillEndAlpha = alpha;
    }

    public void setFillEndFactor(float factor) {
        fillEndFactor = factor;
    }

    public void setModelMatrix(Matrix4f matrix) {
        modelMatrix = matrix;
    }
}
