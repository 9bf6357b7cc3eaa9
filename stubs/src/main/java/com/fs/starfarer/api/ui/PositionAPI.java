// Stand-in for the game's UI position: where an element sits in its panel, as an offset from the panel's top left.
package com.fs.starfarer.api.ui;

public class PositionAPI {
    private float x, y;

    /** Places the element at that offset from the panel's top left. */
    public PositionAPI inTL(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
