// Stand-in for the game's WeightedRandomPicker: items with weights, one picked at random in proportion to its weight.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class WeightedRandomPicker<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Float> weights = new ArrayList<>();
    private float total;
    private Random random;

    /** Picks with the shared random (Misc.random). */
    public WeightedRandomPicker() {
        this(null);
    }

    /** Picks with the given random; null means the shared one. */
    public WeightedRandomPicker(Random random) {
        this.random = random;
    }

    public void setRandom(Random random) {
        this.random = random;
    }

    public void add(T item) {
        add(item, 1f);
    }

    public void add(T item, float weight) {
        items.add(item);
        weights.add(weight);
        total += weight;
    }

    /** Each item with weight 1. */
    public void addAll(Collection<T> all) {
        for (T item : all) add(item);
    }

    /** Every item of the other picker with its weight. */
    public void addAll(WeightedRandomPicker<T> other) {
        for (int i = 0; i < other.items.size(); i++) add(other.items.get(i), other.weights.get(i));
    }

    /** Takes out the item (its first entry) and its weight. */
    public void remove(T item) {
        int i = items.indexOf(item);
        if (i < 0) return;
        total -= weights.remove(i);
        items.remove(i);
    }

    public void clear() {
        items.clear();
        weights.clear();
        total = 0f;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The items, in the order added. */
    public List<T> getItems() {
        return items;
    }

    /** A random item by weight; null when there is none. */
    public T pick() {
        int i = pickIndex();
        return i < 0 ? null : items.get(i);
    }

    /** A random item by weight, taken out; null when there is none. */
    public T pickAndRemove() {
        int i = pickIndex();
        if (i < 0) return null;
        T item = items.remove(i);
        total -= weights.remove(i);
        return item;
    }

    private int pickIndex() {
        if (items.isEmpty()) return -1;
        float r = (random != null ? random : Misc.random).nextFloat() * total;
        for (int i = 0; i < items.size(); i++) {
            r -= weights.get(i);
            if (r < 0f) return i;
        }
        return items.size() - 1;
    }
}
