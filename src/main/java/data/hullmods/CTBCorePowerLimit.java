/*
 * Cuts peak CR duration to 80% and overload time to half. Only ships with CTBEnergyCore and
 * without CTBMotherEnergyCore accept it, and the picker shows it under the same rule.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.everyframe.CTBObjRunner;

public class CTBCorePowerLimit extends BaseHullMod {

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship.getVariant().hasHullMod("CTBMotherEnergyCore")) return false;
        return ship.getVariant().hasHullMod("CTBEnergyCore");
    }

    @Override
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        if (ship.getVariant().hasHullMod("CTBMotherEnergyCore")) return false;
        return ship.getVariant().hasHullMod("CTBEnergyCore");
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Only a missing CTBEnergyCore gets the custom text; a ship blocked by CTBMotherEnergyCore
        // falls back to the inherited reason.
        if (!ship.getVariant().hasHullMod("CTBEnergyCore")) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_01", false);
        return super.getUnapplicableReason(ship);
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getPeakCRDuration().modifyMult(id, .8f);
        stats.getOverloadTimeMod().modifyMult(id, .5f);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "3";
        // Renders "50%", matching the 0.5 overload multiplier above.
        if (index == 1) return (int)((0.5f) * 100) + "%";
        return null;
    }

    /**
     * No s-mod parameters are supplied for any index.
     */
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }
}
