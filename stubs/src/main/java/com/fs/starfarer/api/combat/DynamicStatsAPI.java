// Stand-in for the game's dynamic stats: named stats made on first use, with a base of 1, and named bonuses.
package com.fs.starfarer.api.combat;

import java.util.HashMap;
import java.util.Map;

public class DynamicStatsAPI {
    private final Map<String, MutableStat> stats = new HashMap<>();
    private final Map<String, StatBonus> mods = new HashMap<>();

    public MutableStat getStat(String id) {
        return stats.computeIfAbsent(id, k -> new MutableStat(1f));
    }

    /** Named bonuses (to some value elsewhere), made on first use. */
    public StatBonus getMod(String id) {
        return mods.computeIfAbsent(id, k -> new StatBonus());
    }

    public float getValue(String id) {
        return getStat(id).getModifiedValue();
    }
}
