/*
 * Hull mod that adds an ore refinery role to a ship that already has CTBSupplyFactory, as a hull
 * mod or perma mod. It is blocked when CTBErosionFactoryEnable or CTBSupplyFactoryEnable is
 * present. It raises minimum crew by 200, fills description slots with commodity names, and
 * appends production details from CTBOreRefineryData to the tooltip when such data exists for the
 * fleet member.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.hullmods.factory.CTBOreRefineryData;
import data.scripts.everyframe.CTBObjRunner;

public class CTBOreRefEnable extends BaseHullMod{
    public boolean isApplicableToShip(ShipAPI ship) {
    	// Conflicts are checked before the requirement, so a conflicting mod blocks the ship even
    	// when CTBSupplyFactory is present. Both regular and permanent mods count.
    	if (ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) return false;
    	if (ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable")) return false;
    	if (ship.getVariant().getHullMods().contains("CTBSupplyFactory")||ship.getVariant().getPermaMods().contains("CTBSupplyFactory")) return true;
        return false;
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
    	// Reasons follow a fixed order: a missing CTBSupplyFactory first, then each conflict, with
    	// the conflicting mod's display name appended to the localized text.
    	if (!(ship.getVariant().getHullMods().contains("CTBSupplyFactory")||ship.getVariant().getPermaMods().contains("CTBSupplyFactory"))) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_QB_Only",false);
    	if (ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict",false)+ Global.getSettings().getHullModSpec("CTBErosionFactoryEnable").getDisplayName();
    	if (ship.getVariant().getHullMods().contains("CTBSupplyFactoryEnable")||ship.getVariant().getPermaMods().contains("CTBSupplyFactoryEnable")) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Conflict",false)+Global.getSettings().getHullModSpec("CTBSupplyFactoryEnable").getDisplayName();
        return null;
    }
    
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    	// Flat +200 minimum crew; description slot 0 repeats this number as a literal, so the two
    	// must change together.
    	stats.getMinCrewMod().modifyFlat(id,200);
    }
    
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index==0) return "200";
        // Slot 1 lists four ore commodity names joined by slashes.
        if (index==1) return Global.getSettings().getCommoditySpec("ore").getName()+"/"+Global.getSettings().getCommoditySpec("rare_ore").getName()+"/"+Global.getSettings().getCommoditySpec("ctb_ore").getName()+"/"+Global.getSettings().getCommoditySpec("ctb_rare_ore").getName();
        if (index ==2) {
        	String r=Global.getSettings().getCommoditySpec("volatiles").getName();
        	// Water is appended only when the mod with id "aod_core" is enabled.
        	if (Global.getSettings().getModManager().isModEnabled("aod_core")) r+=","+Global.getSettings().getCommoditySpec("water").getName();
        	return r;
        }
        if (index ==3) return Global.getSettings().getCommoditySpec("heavy_machinery").getName();
        return null;
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        final float pad = 10f;
        if (ship==null) return;
    	// No section is added when no refinery data comes back for this fleet member.
    	CTBOreRefineryData data=CTBOreRefineryData.getInstance(ship.getFleetMember(),false);
    	if (data!=null) {
    		tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Builtin_Factory",false), Alignment.TMID, 4);
    		data.addProductingTooltip(tooltip, pad);
    	}
    }
}
