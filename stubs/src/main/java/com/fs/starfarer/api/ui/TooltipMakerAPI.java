// Stand-in for the game's tooltip maker (UI): keeps its paragraphs (highlights filled in, bullets and headings as lines) and its tables; images and maps are shown nowhere.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TooltipMakerAPI {
    private final List<String> paragraphs = new ArrayList<>();
    private String bullet;
    /** The image-with-text block being built, and its image. */
    private TooltipMakerAPI imageText;
    private final List<String> tableRows = new ArrayList<>();

    private LabelAPI add(String text, Color color, String... highlights) {
        String line = bullet != null ? bullet + text : text;
        paragraphs.add(line);
        return new LabelAPI();
    }

    private static String format(String format, String... highlights) {
        return highlights.length == 0 ? format : String.format(format, (Object[]) highlights);
    }

    public LabelAPI addPara(String text, float pad) {
        return add(text, null);
    }

    public LabelAPI addPara(String text, Color color, float pad) {
        return add(text, color);
    }

    /** The format's %s are filled with the highlights in order. */
    public LabelAPI addPara(String format, float pad, Color hl, String... highlights) {
        LabelAPI label = add(format(format, highlights), null, highlights);
        label.setHighlightColors(hl);
        return label;
    }

    public LabelAPI addPara(String format, float pad, Color color, Color hl, String... highlights) {
        LabelAPI label = add(format(format, highlights), color, highlights);
        label.setHighlightColors(hl);
        return label;
    }

    public LabelAPI addTitle(String text) {
        return add(text, null);
    }

    public LabelAPI addSectionHeading(String text, Alignment align, float pad) {
        return add(text, null);
    }

    public LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad) {
        return add(text, textColor);
    }

    /** Lines added from now on start with the bullet; null ends the list. */
    public void setBulletedListMode(String bullet) {
        this.bullet = bullet;
    }

    public void addImage(String spriteName, float width, float height, float pad) {
    }

    /** An image of that width, its height kept in proportion. */
    public void addImage(String spriteName, float width, float pad) {
    }

    public void addImages(float width, float height, float pad, float imagePad, String... spriteNames) {
    }

    /** Input handling of the tooltip's components; nothing takes input here. */
    public void setForceProcessInput(boolean force) {
    }

    public void addSectorMap(float width, float height, StarSystemAPI system, float pad) {
    }

    /** A block of text beside an image; its lines join this tooltip at addImageWithText. */
    public TooltipMakerAPI beginImageWithText(String spriteName, float imageSize) {
        imageText = new TooltipMakerAPI();
        return imageText;
    }

    public void addImageWithText(float pad) {
        if (imageText == null) return;
        paragraphs.addAll(imageText.paragraphs);
        imageText = null;
    }

    /** The columns alternate name and width. */
    public void beginTable(Color base, Color dark, Color bright, float itemHeight, boolean withBorder, boolean withHeader, Object... columns) {
        tableRows.clear();
    }

    /** The texts of the row, joined; alignments and colours say how they are drawn. */
    public void addRow(Object... data) {
        StringBuilder row = new StringBuilder();
        for (Object d : data) {
            if (d instanceof String) row.append(row.length() > 0 ? " | " : "").append(d);
        }
        tableRows.add(row.toString());
    }

    /** The rows become lines; with none, the empty text. */
    public void addTable(String emptyText, int andMore, float pad) {
        if (tableRows.isEmpty()) add(emptyText, null);
        for (String row : tableRows) add(row, null);
        tableRows.clear();
    }

    /** The person's skill icons: a line with the person's name and level. */
    public void addSkillPanel(PersonAPI person, float pad) {
        add(person.getNameString() + ", level " + person.getStats().getLevel(), null);
    }

    /** The cargo's stacks as icons, at most max of them (sorted by item if asked): a line each, "quantity x item". */
    public void showCargo(CargoAPI cargo, int max, boolean sort, float pad) {
        List<CargoStackAPI> stacks = cargo.getStacksCopy();
        if (sort) stacks.sort(Comparator.comparing(TooltipMakerAPI::itemOf));
        for (CargoStackAPI stack : stacks.subList(0, Math.min(max, stacks.size()))) {
            add((int) stack.getSize() + " x " + itemOf(stack), null);
        }
    }

    private static String itemOf(CargoStackAPI stack) {
        Object data = stack.getData();
        return data instanceof SpecialItemData special ? special.getId() : String.valueOf(data);
    }

    /** Nothing is drawn, so nothing needs shortening to fit. */
    public String shortenString(String text, float maxWidth) {
        return text;
    }

    /** Host side: what the tooltip shows, in order. */
    public List<String> getParagraphs() {
        return paragraphs;
    }
}
