// Stand-in for the game's sprite (renderer): keeps its file name, size, centre and colour, draws nothing.
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public class SpriteAPI {
    private static final java.util.Map<String, Integer> textures = new java.util.HashMap<>();
    private final String fileName;
    private float centerX, centerY, width, height;
    private Color color = Color.WHITE;
    private float alphaMult = 1f;

    public SpriteAPI(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** The texture of its file: one id a file, as if loaded once. */
    public int getTextureId() {
        return textures.computeIfAbsent(fileName, f -> textures.size() + 1);
    }

    /** The part of the texture the image fills; the whole of it, as the stand-in has no images. */
    public float getTextureWidth() {
        return 1f;
    }

    public float getTextureHeight() {
        return 1f;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setCenterX(float x) {
        centerX = x;
    }

    public void setCenterY(float y) {
        centerY = y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setAngle(float angle) {
    }

    public float getAlphaMult() {
        return alphaMult;
    }

    public void setAlphaMult(float alphaMult) {
        this.alphaMult = alphaMult;
    }

    /** Renderer: blend mode; draws nothing. */
    public void setNormalBlend() {
    }

    public void setAdditiveBlend() {
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public void bindTexture() {
    }

    public void renderAtCenter(float x, float y) {
    }

    public void renderRegionAtCenter(float x, float y, float tx, float ty, float tw, float th) {
    }
}
