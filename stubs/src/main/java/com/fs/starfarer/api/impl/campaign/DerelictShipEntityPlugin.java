// Stand-in for the game's DerelictShipEntityPlugin: the plugin of a wreck entity, which keeps the derelict ship it stands for.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;

public class DerelictShipEntityPlugin extends BaseCustomEntityPlugin {
    /** The derelict: its ship, and whether salvaging it can yield extra cargo. */
    public static class DerelictShipData {
        public ShipRecoverySpecial.PerShipData ship;
        public boolean canHaveExtraCargo;

        public DerelictShipData(ShipRecoverySpecial.PerShipData ship, boolean canHaveExtraCargo) {
            this.ship = ship;
            this.canHaveExtraCargo = canHaveExtraCargo;
        }
    }

    private DerelictShipData data;

    /** The plugin params are the DerelictShipData. */
    @Override
    public void init(SectorEntityToken entity, Object pluginParams) {
        super.init(entity, pluginParams);
        data = (DerelictShipData) pluginParams;
    }

    public DerelictShipData getData() {
        return data;
    }
}
