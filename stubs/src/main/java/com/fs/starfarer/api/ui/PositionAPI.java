// Stand-in for the game's UI position: where an element sits in its panel (kept nowhere: nothing is laid out).
package com.fs.starfarer.api.ui;

public class PositionAPI {
    /** Places the element at that offset from the panel's top left. */
    public PositionAPI inTL(float x, float y) {
        return this;
    }
}
