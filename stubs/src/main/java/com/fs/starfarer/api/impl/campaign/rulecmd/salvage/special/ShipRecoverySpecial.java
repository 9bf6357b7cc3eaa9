// Stand-in for the game's ShipRecoverySpecial: the data of ships that can be recovered from a derelict or a salvage site.
package com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special;

import java.util.ArrayList;
import java.util.List;

public class ShipRecoverySpecial {
    public enum ShipCondition {
        PRISTINE, GOOD, AVERAGE, BATTERED, WRECKED
    }

    /** One ship: its variant and the state it is in. */
    public static class PerShipData {
        public String variantId;
        public ShipCondition condition;

        public PerShipData(String variantId, ShipCondition condition) {
            this.variantId = variantId;
            this.condition = condition;
        }
    }

    /** The ships a salvage special offers for recovery. */
    public static class ShipRecoverySpecialData {
        public final List<PerShipData> ships = new ArrayList<>();

        public void addShip(PerShipData ship) {
            ships.add(ship);
        }
    }
}
