// Stand-in for the game's dialog option panel: keeps its options (id to text), which are disabled, the story points of its story options, and its selectors' values and ranges.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.ValueDisplayMode;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OptionPanelAPI {
    private final Map<Object, String> options = new LinkedHashMap<>();
    private final Set<Object> disabled = new HashSet<>();
    private final Map<Object, Integer> storyPoints = new HashMap<>();
    private final Map<Object, Float> selectors = new LinkedHashMap<>();
    private final Map<Object, float[]> selectorRanges = new LinkedHashMap<>();

    public void addOption(String text, Object data) {
        options.put(data, text);
    }

    /** With a tooltip (shown only on hover, so not kept). */
    public void addOption(String text, Object data, String tooltip) {
        addOption(text, data);
    }

    /** In a colour and with a tooltip (neither kept). */
    public void addOption(String text, Object data, Color color, String tooltip) {
        addOption(text, data);
    }

    public void removeOption(Object data) {
        options.remove(data);
        disabled.remove(data);
        storyPoints.remove(data);
    }

    public void clearOptions() {
        options.clear();
        disabled.clear();
        storyPoints.clear();
        selectors.clear();
        selectorRanges.clear();
    }

    public void setOptionText(String text, Object data) {
        if (options.containsKey(data)) options.put(data, text);
    }

    public void setEnabled(Object data, boolean enabled) {
        if (enabled) disabled.remove(data);
        else disabled.add(data);
    }

    /** Host side (see SetStoryOption): the story points that taking the option costs. */
    public void setStoryPoints(Object data, int points) {
        storyPoints.put(data, points);
    }

    /** The story points taking the option costs, 0 for an ordinary option. */
    public int getStoryPoints(Object data) {
        return storyPoints.getOrDefault(data, 0);
    }

    public boolean isEnabled(Object data) {
        return options.containsKey(data) && !disabled.contains(data);
    }

    /** A slider from min to max, starting at min. */
    public void addSelector(String text, Object data, Color color, float width, float height, float min, float max,
                            ValueDisplayMode mode, String tooltip) {
        selectorRanges.put(data, new float[]{min, max});
        selectors.put(data, min);
    }

    /** A selector made by addSelector keeps its value within its range. */
    public void setSelectorValue(Object data, float value) {
        float[] range = selectorRanges.get(data);
        if (range != null) value = Math.max(range[0], Math.min(range[1], value));
        selectors.put(data, value);
    }

    public float getSelectorValue(Object data) {
        return selectors.get(data);
    }

    /** Host side: the options shown, by id. */
    public Map<Object, String> getOptions() {
        return options;
    }
}
