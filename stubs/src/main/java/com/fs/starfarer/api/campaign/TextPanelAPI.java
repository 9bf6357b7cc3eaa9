// Stand-in for the game's dialog text panel: keeps its paragraphs (rendered nowhere).
package com.fs.starfarer.api.campaign;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TextPanelAPI {
    private final List<String> paragraphs = new ArrayList<>();

    public void addPara(String text) {
        paragraphs.add(text);
    }

    public void addPara(String text, Color color) {
        paragraphs.add(text);
    }

    /** Host side: what the panel shows, in order. */
    public List<String> getParagraphs() {
        return paragraphs;
    }
}
