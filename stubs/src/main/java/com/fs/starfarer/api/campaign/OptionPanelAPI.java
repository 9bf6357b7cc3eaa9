// Stand-in for the game's dialog option panel: keeps its options (id to text) and its selectors' values.
package com.fs.starfarer.api.campaign;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionPanelAPI {
    private final Map<Object, String> options = new LinkedHashMap<>();
    private final Map<Object, Float> selectors = new LinkedHashMap<>();

    public void addOption(String text, Object data) {
        options.put(data, text);
    }

    public void setSelectorValue(Object data, float value) {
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
