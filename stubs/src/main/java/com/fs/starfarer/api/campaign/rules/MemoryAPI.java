// Stand-in for the game's memory: keys with values, a key set with a number of days expiring once they have passed.
package com.fs.starfarer.api.campaign.rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MemoryAPI {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Float> daysLeft = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
        daysLeft.remove(key);
    }

    public void set(String key, Object value, float expireDays) {
        values.put(key, value);
        daysLeft.put(key, expireDays);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void unset(String key) {
        values.remove(key);
        daysLeft.remove(key);
    }

    /** The value as text, or null. */
    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    /** A number held under the key (0 when there is none). */
    public float getFloat(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** The entity the key holds. */
    public com.fs.starfarer.api.campaign.SectorEntityToken getEntity(String key) {
        return (com.fs.starfarer.api.campaign.SectorEntityToken) values.get(key);
    }

    /** True only for a key holding true. */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /** Host side: the days pass; keys whose time is up are removed. */
    public void advance(float days) {
        for (Iterator<Map.Entry<String, Float>> it = daysLeft.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Float> e = it.next();
            e.setValue(e.getValue() - days);
            if (e.getValue() <= 0f) {
                values.remove(e.getKey());
                it.remove();
            }
        }
    }
}
