/*
 * Runs onboard production for ships in the player's fleet and sets the burn penalty that goes with
 * it. Each campaign frame, advanceInCampaign converts the elapsed time to days. For each of four
 * enabling hull mods the variant carries, it fetches that member's factory data, advances its
 * interval, and calls its advance with the fleet cargo once the interval elapses.
 * applyEffectsAfterShipCreation and getDescriptionParam share one test: the burn penalty applies
 * when an enabling mod is present but none of the three checked ones is an S-mod or an S-modded
 * built-in. That test both lowers max burn by 1 and selects the description text that reports it.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.hullmods.factory.CTBErosionFactoryData;
import data.hullmods.factory.CTBFuelFactoryData;
import data.hullmods.factory.CTBOreRefineryData;
import data.hullmods.factory.CTBSupplyFactoryData;
import data.scripts.everyframe.CTBObjRunner;

public class CTBSupplyFactory extends BaseHullMod {
    /**
     * Crew count that CTBSupplyFactoryEnable adds to the ship's minimum crew and shows in its
     * description.
     */
    public static final int FactoryCrewRequire = 200;
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        if (Global.getSector() != null) {
            if (Global.getSector().getPlayerFleet() != null) {
                // Only members found in the player fleet produce, so the cargo read below belongs
                // to the player fleet.
                if (Global.getSector().getPlayerFleet().getMembersWithFightersCopy().contains(member)) {
                    // amount is real frame time, while the factory intervals are measured in
                    // campaign days, so production follows the game clock.
                    float EfficientA = Global.getSector().getClock().convertToDays(amount);
                    CargoAPI cargo = member.getFleetData().getFleet().getCargo();
                    // The four blocks are independent: each factory keeps its own interval, and
                    // more than one can fire in the same frame.
                    if (member.getVariant().hasHullMod("CTBSupplyFactoryEnable")) {
                        CTBSupplyFactoryData CF = CTBSupplyFactoryData.getInstance(member,true);
                        CF.interval.advance(EfficientA);
                        if (CF.interval.intervalElapsed()) {
                            // Runs only on the frame the interval completes, so output arrives in
                            // batches rather than every frame.
                            CF.advance(cargo,member);
                        }
                    }
                    if(member.getVariant().hasHullMod("CTBErosionFactoryEnable")){
                        CTBErosionFactoryData czf = CTBErosionFactoryData.getInstance(member,true);
                        czf.interval.advance(EfficientA);
                        if(czf.interval.intervalElapsed()){
                            czf.advance(cargo,member);
                        }
                    }
                    if(member.getVariant().hasHullMod("CTBFuelFactoryEnable")){
                        CTBFuelFactoryData zrf = CTBFuelFactoryData.getInstance(member,true);
                        zrf.interval.advance(EfficientA);
                        if(zrf.interval.intervalElapsed()){
                            zrf.advance(cargo,member);
                        }
                    }

                    if(member.getVariant().hasHullMod("CTBOreRefEnable")){
                        CTBOreRefineryData orf = CTBOreRefineryData.getInstance(member,true);
                        orf.interval.advance(EfficientA);
                        if(orf.interval.intervalElapsed()){
                            orf.advance(cargo,member);
                        }
                    }
                }
            }
        }
    }
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {

    }
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // The penalty applies only while an enabling mod is fitted and none of these three is an
        // S-mod or an S-modded built-in; S-modding any one of them waives it.
        if (ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") ||
                ship.getVariant().hasHullMod("CTBErosionFactoryEnable") ||
                ship.getVariant().hasHullMod("CTBOreRefEnable")) {
            if (ship.getVariant().getSMods().contains("CTBSupplyFactoryEnable") ||
                    ship.getVariant().getSMods().contains("CTBErosionFactoryEnable") ||
                    ship.getVariant().getSMods().contains("CTBOreRefEnable") ||
                    ship.getVariant().getSModdedBuiltIns().contains("CTBSupplyFactoryEnable") ||
                    ship.getVariant().getSModdedBuiltIns().contains("CTBErosionFactoryEnable") ||
                    ship.getVariant().getSModdedBuiltIns().contains("CTBOreRefEnable")) {

            } else {
                // Example: a base max burn of 9 becomes 8, keyed by this hull mod's id.
                ship.getMutableStats().getMaxBurnLevel().modifyFlat(id,-1f);
            }
        } else {
            // Removing the modifier under the same id clears the penalty once no enabling mod is
            // fitted.
            ship.getMutableStats().getMaxBurnLevel().unmodify(id);
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        // Only parameter 0 is defined; it repeats the penalty test from
        // applyEffectsAfterShipCreation so the text matches the applied effect.
        if (index == 0) {
            if (ship != null) {
                if (ship.getVariant().hasHullMod("CTBSupplyFactoryEnable") ||
                        ship.getVariant().hasHullMod("CTBErosionFactoryEnable") ||
                        ship.getVariant().hasHullMod("CTBOreRefEnable")) {
                    if (ship.getVariant().getSMods().contains("CTBSupplyFactoryEnable") ||
                            ship.getVariant().getSMods().contains("CTBErosionFactoryEnable") ||
                            ship.getVariant().getSMods().contains("CTBOreRefEnable") ||
                            ship.getVariant().getSModdedBuiltIns().contains("CTBSupplyFactoryEnable") ||
                            ship.getVariant().getSModdedBuiltIns().contains("CTBErosionFactoryEnable") ||
                            ship.getVariant().getSModdedBuiltIns().contains("CTBOreRefEnable")) {

                    } else {
                        // Text keyed by the spec id with suffix _02, followed by the literal -1
                        // for the burn change.
                        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId()+"_02",false)+"-1";
                    }
                } else {
                    return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId()+"_03",false);
                }
            } else {
                // With no ship to inspect, the no-penalty text is shown.
                return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(spec.getId()+"_03",false);
            }
        }
        return null;
    }
}
