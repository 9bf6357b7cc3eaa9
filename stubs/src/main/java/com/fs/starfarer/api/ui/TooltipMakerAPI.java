// Stand-in for the game's tooltip maker (UI): keeps its paragraphs, highlights filled in (rendered nowhere).
package com.fs.starfarer.api.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TooltipMakerAPI {
    private final List<String> paragraphs = new ArrayList<>();

    /** The format's %s are filled with the highlights in order. */
    public void addPara(String format, float pad, Color hl, String... highlights) {
        paragraphs.add(String.format(format, (Object[]) highlights));
    }

    public void addPara(String text, Color color, float pad) {
        paragraphs.add(text);
    }

    /** Host side: what the tooltip shows, in order. */
    public List<String> getParagraphs() {
        return paragraphs;
    }
}
