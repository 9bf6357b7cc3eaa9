// Stand-in for the game's custom UI panel: makes the tooltips placed on it (rendered nowhere, kept nowhere).
package com.fs.starfarer.api.ui;

public class CustomPanelAPI {
    /** A new tooltip of that size for this panel; it shows once added with addUIElement. */
    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        return new TooltipMakerAPI();
    }

    /** Puts the tooltip on the panel; its position says where. */
    public PositionAPI addUIElement(TooltipMakerAPI element) {
        return new PositionAPI();
    }

    public void removeComponent(TooltipMakerAPI element) {
    }
}
