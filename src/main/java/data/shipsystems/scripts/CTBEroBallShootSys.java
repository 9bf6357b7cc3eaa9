/*
 * System script whose apply and unapply leave stats unchanged and which returns no status data.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

public class CTBEroBallShootSys extends BaseShipSystemScript{

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
    }

    @Override
    public ShipSystemStatsScript.StatusData getStatusData(int index, State state, float effectLevel) {
        return null;
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
    }
}
