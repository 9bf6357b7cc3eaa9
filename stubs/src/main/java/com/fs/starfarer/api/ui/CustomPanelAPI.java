// Stand-in for the game's custom UI panel: keeps the tooltips placed on it, each with its position (rendered nowhere).
package com.fs.starfarer.api.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomPanelAPI {
    private final Map<TooltipMakerAPI, PositionAPI> elements = new LinkedHashMap<>();

    /** A new tooltip of that size for this panel; it shows once added with addUIElement. */
    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        return new TooltipMakerAPI();
    }

    /** Puts the tooltip on the panel; its position says where. */
    public PositionAPI addUIElement(TooltipMakerAPI element) {
        return elements.computeIfAbsent(element, e -> new PositionAPI());
    }

    public void removeComponent(TooltipMakerAPI element) {
        elements.remove(element);
    }
}
