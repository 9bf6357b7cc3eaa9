// Stand-in for the game's UI label: a line of text with its colour and highlights (rendered nowhere).
package com.fs.starfarer.api.ui;

import java.awt.Color;

public class LabelAPI {
    private String text;
    private Color color;
    private String[] highlights = new String[0];
    private Color[] highlightColors = new Color[0];

    public LabelAPI(String text, Color color) {
        this.text = text;
        this.color = color;
    }

    public void setHighlight(String... highlights) {
        this.highlights = highlights;
    }

    public void setHighlightColors(Color... colors) {
        highlightColors = colors;
    }
}
