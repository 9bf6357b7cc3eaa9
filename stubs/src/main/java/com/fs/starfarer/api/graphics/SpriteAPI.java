// Stand-in for the game's sprite (renderer): keeps its file name and centre, draws nothing.
package com.fs.starfarer.api.graphics;

public class SpriteAPI {
    private final String fileName;
    private float centerX, centerY;

    public SpriteAPI(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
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
}
