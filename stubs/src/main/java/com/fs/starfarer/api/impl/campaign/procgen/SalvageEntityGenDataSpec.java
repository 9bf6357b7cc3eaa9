// Stand-in for the game's salvage generation data: the drop data (weighted commodities and a number of chances) that an entity or fleet drops.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.LinkedHashMap;
import java.util.Map;

public class SalvageEntityGenDataSpec {
    public static class DropData {
        public int chances;
        public int maxChances;
        private final Map<String, Float> commodities = new LinkedHashMap<>();

        /** Adds the weight to the commodity's. */
        public void addCommodity(String commodityId, float weight) {
            commodities.merge(commodityId, weight, Float::sum);
        }

        /** Host side: the commodities by weight. */
        public Map<String, Float> getCommodities() {
            return commodities;
        }
    }
}
