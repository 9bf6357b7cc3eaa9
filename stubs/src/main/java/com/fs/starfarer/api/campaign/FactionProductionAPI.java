// Stand-in for the game's faction production: an order, a queue of items (ships, weapons, fighters) with their quantities.
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

public class FactionProductionAPI {
    public enum ProductionItemType {
        SHIP, WEAPON, FIGHTER
    }

    /** One line of the order. */
    public static class ItemInProductionAPI {
        private final ProductionItemType type;
        private final String specId;
        private final int quantity;

        public ItemInProductionAPI(ProductionItemType type, String specId, int quantity) {
            this.type = type;
            this.specId = specId;
            this.quantity = quantity;
        }

        public ProductionItemType getType() {
            return type;
        }

        public String getSpecId() {
            return specId;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    private final List<ItemInProductionAPI> current = new ArrayList<>();

    /** Adds a line to the order. */
    public void addItem(ProductionItemType type, String specId, int quantity) {
        current.add(new ItemInProductionAPI(type, specId, quantity));
    }

    /** The order's lines, in the order they were added. */
    public List<ItemInProductionAPI> getCurrent() {
        return current;
    }
}
