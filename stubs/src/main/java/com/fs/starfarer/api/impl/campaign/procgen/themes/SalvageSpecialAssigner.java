// Stand-in for the game's SalvageSpecialAssigner: makers of the salvage specials put on salvageable entities.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.Random;

public class SalvageSpecialAssigner {
    /** Makes a ship recovery special: on a derelict, its own ship becomes recoverable. */
    public static class ShipRecoverySpecialCreator {
        /** The params say how other ships would be made up, which the stand-in does not do. */
        public ShipRecoverySpecialCreator(Random random, int minShips, int maxShips, boolean useFactionVariants, String derelictType, WeightedRandomPicker<String> factionPicker) {
        }

        /** The special for the entity: the derelict's ship when it is a wreck; no other ships are made up here. */
        public Object createSpecial(SectorEntityToken entity, Object context) {
            ShipRecoverySpecial.ShipRecoverySpecialData data = new ShipRecoverySpecial.ShipRecoverySpecialData();
            if (entity.getCustomPlugin() instanceof DerelictShipEntityPlugin) {
                DerelictShipEntityPlugin.DerelictShipData derelict = ((DerelictShipEntityPlugin) entity.getCustomPlugin()).getData();
                if (derelict != null && derelict.ship != null) data.addShip(derelict.ship);
            }
            return data;
        }
    }
}
