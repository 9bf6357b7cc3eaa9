// Stand-in for the game's WeightedRandomPicker: items with weights, one picked at random in proportion to its weight.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.List;

public class WeightedRandomPicker<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();
    private float total;

    public void add(T item) {
        add(item, 1f);
    }

    public void add(T item, float weight) {
        items.add(item);
        weights.add(weight);
        total += weight;
    }

    /** A random item by weight; null when there is none. */
    public T pick() {
        float r = Misc.random.nextFloat() * total;
        for (int i = 0; i < items.size(); i++) {
            r -= weights.get(i);
            if (r < 0f) return items.get(i);
        }
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }
}
