// Stand-in for the game's UI label: a line of text and the colour of its highlights (rendered nowhere; its panel keeps the text).
package com.fs.starfarer.api.ui;

import java.awt.Color;

public class LabelAPI {
    public void setHighlightColors(Color... colors) {
    }
}
