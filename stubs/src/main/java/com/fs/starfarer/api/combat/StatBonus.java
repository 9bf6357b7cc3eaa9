// Stand-in for the game's StatBonus: flat, percent and multiplier modifiers by source id, applied to a base value.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatBonus {
    private final Map<String, Float> flat = new LinkedHashMap<>();
    private final Map<String, Float> percent = new LinkedHashMap<>();
    private final Map<String, Float> mult = new LinkedHashMap<>();

    public void modifyFlat(String source, float value) {
        flat.put(source, value);
    }

    public void modifyPercent(String source, float value) {
        percent.put(source, value);
    }

    public void modifyMult(String source, float value) {
        mult.put(source, value);
    }

    /** As modifyFlat(source, value); the description is what a tooltip would show. */
    public void modifyFlat(String source, float value, String desc) {
        modifyFlat(source, value);
    }

    public void modifyMult(String source, float value, String desc) {
        modifyMult(source, value);
    }

    public void unmodify(String source) {
        flat.remove(source);
        percent.remove(source);
        mult.remove(source);
    }

    public void unmodify() {
        flat.clear();
        percent.clear();
        mult.clear();
    }

    /** (base × (1 + percent/100) + flat) × every multiplier. */
    public float computeEffective(float base) {
        float p = 0f, f = 0f, m = 1f;
        for (float v : percent.values()) p += v;
        for (float v : flat.values()) f += v;
        for (float v : mult.values()) m *= v;
        return (base * (1f + p / 100f) + f) * m;
    }

    /** The sum of the percent modifiers. */
    public float getPercentMod() {
        float p = 0f;
        for (float v : percent.values()) p += v;
        return p;
    }

    /** The sum of the flat modifiers. */
    public float getFlatMod() {
        float f = 0f;
        for (float v : flat.values()) f += v;
        return f;
    }

    /** What the bonus multiplies a base by, leaving the flat part out: (1 + percent / 100) × the multipliers. */
    public float getBonusMult() {
        return (1f + getPercentMod() / 100f) * getMult();
    }

    /** The product of the multipliers. */
    public float getMult() {
        float m = 1f;
        for (float v : mult.values()) m *= v;
        return m;
    }
}
