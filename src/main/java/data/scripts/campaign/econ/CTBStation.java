/*
 * Orbital station variant that can be built only when the base station rules allow it and the
 * player faction's relationship with ctb_trader is above RepLevel.getT3(). It is never shown while
 * unavailable.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.impl.campaign.econ.impl.OrbitalStation;

import data.scripts.everyframe.CTBObjRunner;

public class CTBStation extends OrbitalStation {
    @Override
    public boolean isAvailableToBuild() {
        if (!super.isAvailableToBuild()) return false;
        return Global.getSector().getPlayerFaction().getRelationship("ctb_trader") > RepLevel.getT3();
    }

    public boolean showWhenUnavailable() {
        return false;
    }

    @Override
    public String getUnavailableReason() {
        // Names the trader faction and the WELCOMING level in the reason, and otherwise falls back
        // to the base reason.
        if (Global.getSector().getPlayerFaction().getRelationship("ctb_trader") <= RepLevel.getT3())
            return String.format(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBStation_01", false), Global.getSector().getFaction("ctb_trader").getDisplayName(), RepLevel.WELCOMING.getDisplayName());
        return super.getUnavailableReason();
    }
}
