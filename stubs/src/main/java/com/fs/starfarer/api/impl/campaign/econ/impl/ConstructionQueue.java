// Stand-in for the game's construction queue: the industries a market has waiting to be built, in order, with their costs.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import java.util.ArrayList;
import java.util.List;

public class ConstructionQueue {
    /** One industry waiting to be built. */
    public static class ConstructionQueueItem {
        public String id;
        public int cost;

        public ConstructionQueueItem(String id, int cost) {
            this.id = id;
            this.cost = cost;
        }
    }

    private final List<ConstructionQueueItem> items = new ArrayList<>();

    public void addToEnd(String id, int cost) {
        items.add(new ConstructionQueueItem(id, cost));
    }

    public boolean hasItem(String id) {
        for (ConstructionQueueItem i : items) if (i.id.equals(id)) return true;
        return false;
    }
}
