// Stand-in for the game's salvage generation data: the drop data (a drop group or weighted commodities and hull mods, with a number of chances or a value) that an entity or fleet drops.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.LinkedHashMap;
import java.util.Map;

public class SalvageEntityGenDataSpec {
    public static class DropData {
        /** The drop group (data/campaign/procgen/drop_groups.csv) the items come from, or null for the items added here. */
        public String group;
        public int chances;
        public int maxChances;
        /** For a drop by value: how much the drop is worth in total. */
        public int value;
        private final Map<String, Float> commodities = new LinkedHashMap<>();
        private final Map<String, Float> hullMods = new LinkedHashMap<>();

        /** Adds the weight to the commodity's. */
        public void addCommodity(String commodityId, float weight) {
            commodities.merge(commodityId, weight, Float::sum);
        }

        /** Adds the weight to the hull mod's (dropped as a hull mod item). */
        public void addHullMod(String hullModId, float weight) {
            hullMods.merge(hullModId, weight, Float::sum);
        }

        /** Takes back the commodities and hull mods added here. */
        public void clearCustom() {
            commodities.clear();
            hullMods.clear();
        }
    }
}
