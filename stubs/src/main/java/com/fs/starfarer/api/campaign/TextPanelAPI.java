// Stand-in for the game's dialog text panel: keeps its paragraphs (highlights filled in); images, skill panels and tooltips are shown nowhere.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TextPanelAPI {
    private final List<String> paragraphs = new ArrayList<>();

    private LabelAPI add(String text, Color color, String... highlights) {
        paragraphs.add(text);
        return new LabelAPI();
    }

    private static String format(String format, String... highlights) {
        return highlights.length == 0 ? format : String.format(format, (Object[]) highlights);
    }

    public LabelAPI addPara(String text) {
        return add(text, null);
    }

    public LabelAPI addPara(String text, Color color) {
        return add(text, color);
    }

    /** The format's %s are filled with the highlights in order. */
    public LabelAPI addPara(String format, Color hl, String... highlights) {
        LabelAPI label = add(format(format, highlights), null, highlights);
        label.setHighlightColors(hl);
        return label;
    }

    public LabelAPI addPara(String format, Color color, Color hl, String... highlights) {
        LabelAPI label = add(format(format, highlights), color, highlights);
        label.setHighlightColors(hl);
        return label;
    }

    public LabelAPI addParagraph(String text, Color color) {
        return add(text, color);
    }

    /** Highlights those parts of the last paragraph (a colour only). */
    public void highlightInLastPara(Color color, String... highlights) {
    }

    /** Fonts only change how the text is drawn. */
    public void setFontInsignia() {
    }

    public void setFontSmallInsignia() {
    }

    public void addImage(String spriteName) {
    }

    public void addSkillPanel(PersonAPI person, boolean withTitle) {
    }

    /** A tooltip to fill; addTooltip puts it on the panel. */
    public TooltipMakerAPI beginTooltip() {
        return new TooltipMakerAPI();
    }

    public void addTooltip() {
    }

    /** Host side: what the panel shows, in order. */
    public List<String> getParagraphs() {
        return paragraphs;
    }
}
