// Stand-in for the game's viewport (renderer): the part of the battle on screen, a fixed window around the battle's centre.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class ViewportAPI {
    private final Vector2f center = new Vector2f();
    private float visibleWidth = 1920f, visibleHeight = 1080f;

    public Vector2f getCenter() {
        return center;
    }

    /** The lower-left corner's x. */
    public float getLLX() {
        return center.x - visibleWidth * 0.5f;
    }

    public float getLLY() {
        return center.y - visibleHeight * 0.5f;
    }

    public float getVisibleWidth() {
        return visibleWidth;
    }

    public float getVisibleHeight() {
        return visibleHeight;
    }

    /** World units per screen pixel: the window is drawn at 1:1. */
    public float getViewMult() {
        return 1f;
    }

    /** A screen x (pixels from the window's left edge) in battle coordinates. */
    public float convertScreenXToWorldX(float x) {
        return getLLX() + x * getViewMult();
    }

    public float convertScreenYToWorldY(float y) {
        return getLLY() + y * getViewMult();
    }
}
