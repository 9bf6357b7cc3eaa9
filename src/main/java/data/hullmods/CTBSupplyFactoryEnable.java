/*
 * Makes the supply production line installable and describes it. It can be fitted only on top of
 * CTBSupplyFactory, and never alongside the erosion or ore-refinery enabling mods;
 * getUnapplicableReason reports the same conditions. Its presence is what
 * CTBSupplyFactory.advanceInCampaign checks before running the supply factory data. Its tooltip
 * lists the crew and commodities involved, plus the production state held by the member's
 * CTBSupplyFactoryData.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.hullmods.factory.CTBSupplyFactoryData;
import data.scripts.everyframe.CTBObjRunner;

public class CTBSupplyFactoryEnable extends BaseHullMod {
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Flat increase of FactoryCrewRequire, 200, to the ship's minimum crew.
        stats.getMinCrewMod().modifyFlat(id, (float)CTBSupplyFactory.FactoryCrewRequire);
    }
    public boolean isApplicableToShip(ShipAPI ship){
        // Permanent mods count the same as regular ones in every check here.
        if(ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") ||
                ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")){
            return false;
        }
        if(ship.getVariant().getHullMods().contains("CTBOreRefEnable") ||
                ship.getVariant().getPermaMods().contains("CTBOreRefEnable")){
            return false;
        }
        // Conflicts are tested first, so a ship with both the base mod and a conflicting mod is
        // still rejected.
        if(ship.getVariant().getHullMods().contains("CTBSupplyFactory") ||
                ship.getVariant().getPermaMods().contains("CTBSupplyFactory")){
            return true;
        }
        return false;
    }
    public String getUnapplicableReason(ShipAPI ship) {
        // Reasons are checked in order: missing base mod, then the erosion conflict, then the
        // ore-refinery conflict. The first match is the reason shown, with the conflicting mod's
        // display name appended.
        if(!ship.getVariant().getHullMods().contains("CTBSupplyFactory") &&
                !ship.getVariant().getPermaMods().contains("CTBSupplyFactory")){
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_QB_Only",false);
        }
        if(ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") ||
                ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")){
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict",false) +
                    Global.getSettings().getHullModSpec("CTBErosionFactoryEnable").getDisplayName();
        }
        if(ship.getVariant().getHullMods().contains("CTBOreRefEnable") ||
                ship.getVariant().getPermaMods().contains("CTBOreRefEnable")){
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict",false) +
                    Global.getSettings().getHullModSpec("CTBOreRefEnable").getDisplayName();
        }
        // Null when none of these conditions holds.
        return null;
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        // Parameters 0 to 6 fill the description: the crew count, then the display names of
        // metals, volatiles, organics, food, supplies and heavy machinery.
        if (index == 0) {
            return ""+CTBSupplyFactory.FactoryCrewRequire;
        }
        if (index == 1) {
            return Global.getSettings().getCommoditySpec(Commodities.METALS).getName();
        }
        if (index == 2) {
            return Global.getSettings().getCommoditySpec(Commodities.VOLATILES).getName();
        }
        if (index == 3) {
            return Global.getSettings().getCommoditySpec(Commodities.ORGANICS).getName();
        }
        if (index == 4) {
            return Global.getSettings().getCommoditySpec(Commodities.FOOD).getName();
        }
        if (index == 5) {
            return Global.getSettings().getCommoditySpec(Commodities.SUPPLIES).getName();
        }
        if (index == 6) {
            return Global.getSettings().getCommoditySpec(Commodities.HEAVY_MACHINERY).getName();
        }
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10;
        // Without a ship there is no fleet member whose factory data could be looked up.
        if(ship == null){
            return;
        }

        // Passing false looks up data without asking for it to be made; the null check skips the
        // section when getInstance yields nothing.
        CTBSupplyFactoryData CF = CTBSupplyFactoryData.getInstance(ship.getFleetMember(),false);
        if(CF != null){
            tooltip.addSectionHeading("内置生产线", Alignment.TMID,4);
            CF.addProductingTooltip(tooltip,pad);
        }
    }
}
