/*
 * Hullmod that can only be fitted to a variant carrying CTBErosionFactoryEnable, and drops itself
 * from the variant after ship creation if that mod is absent. Its description names volatiles and
 * fuel. The tooltip adds the fuel factory's production section from CTBFuelFactoryData when one
 * exists for the fleet member.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.hullmods.factory.CTBFuelFactoryData;
import data.scripts.everyframe.CTBObjRunner;

public class CTBFuelFactoryEnable extends BaseHullMod {
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable");
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        if (!ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable"))
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_01", false);
        return null;
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // isApplicableToShip only gates fitting. This check removes the mod, under the id passed
        // in, whenever the required mod is absent in either normal or permanent form at creation.
        if (!ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) {
            ship.getVariant().removeMod(id);
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        if (index == 0) return Global.getSettings().getCommoditySpec("volatiles").getName();
        if (index == 1) return Global.getSettings().getCommoditySpec("fuel").getName();
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        // Without a ship there is no fleet member to look up, so no section is added.
        if (ship == null) {
            return;
        }
        CTBFuelFactoryData data = CTBFuelFactoryData.getInstance(ship.getFleetMember(), false);
        if (data != null) {
            tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(this.spec.getId() + "_02", false), Alignment.TMID, 4f);
            data.addProductingTooltip(tooltip, pad);
        }
    }
}
