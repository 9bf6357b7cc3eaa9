/*
 * Closes or advances the bar mission chain according to a keyword in the first parameter, which is
 * read through the memory map. "Rel-" and "Rel+" end the active mission with opposite relation
 * changes. "planetKnow" sets a fleet flag. "CheckBuilding" moves construction goods from player
 * cargo through checkCargo and builds the station once all five are delivered. "salvageShip" ends
 * the mission and may open a return intel. Mission state lives in event data under
 * "$CTB_Bar_Mission_Event_Data" and in flags on the player fleet memory. A null dialog returns
 * false; every other path returns true.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBStage3ReturnIntel;
import data.scripts.campaign.fleet.CTBGredaFleetManager;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

public class CTB_ClearMissionTag extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // Every branch writes to the dialog's text panel, so without a dialog nothing runs and the
        // rule sees the command fail.
        if (dialog == null) {
            return false;
        }
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        // With no parameters, or a keyword matching no branch, nothing changes and the command
        // still returns true.
        if (!params.isEmpty()) {
            String k = params.get(0).getString(memoryMap);
            if (k.equals("Rel-")) {
                // Clearing both the active flag and the stage-three flag ends the mission with no
                // follow-up, unlike "Rel+", which keeps stage three set when a flagged planet is
                // found.
                CjyToolClass.setEventData("$CTB_Bar_Mission_Active", false, "$CTB_Bar_Mission_Event_Data");
                CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false, "$CTB_Bar_Mission_Event_Data");
                CTBBarShopEvent.CloseShop(9999, true);
                // The fine takes 90% of the current credits: with 10000 credits, 9000 are removed
                // and 1000 remain. The string is only the label passed with the change.
                CjyToolClass.getCharaGamma().addRemoveCredits(-CjyToolClass.getCharaGamma().getCredits() * 0.9f, "霸主罚款");
                // The fleet cargo is fetched for a full loss (ratio 1.0) before the member record
                // is cleared and the fleet despawned on the following lines.
                CTBBarShopEvent.getInstance().cargoLostAfterCombat(1.0f, CTBGredaFleetManager.getInstance().getGredaFleetCargo());
                CTBGredaFleetManager.getMemberRecorder().clear();
                CTBGredaFleetManager.getInstance().despawnFleetForCloseShop();
                // This outcome still grants one story point, but it costs 0.1 relation and sets
                // the prisoner flag.
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3HasPrisoner", true);
                Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
                CjyToolClass.getCharaGamma().addRel(-0.1f, dialog.getTextPanel(), false);
                return true;
            } else if (k.equals("Rel+")) {
                // Only the active flag is cleared here; the stage-three flag stays set unless the
                // planet scan below finds nothing.
                CjyToolClass.setEventData("$CTB_Bar_Mission_Active", false, "$CTB_Bar_Mission_Event_Data");
                Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
                CjyToolClass.getCharaGamma().addRel(0.1f, dialog.getTextPanel(), false);
                CjyToolClass.getCharaAlpha().addRel(0.1f, dialog.getTextPanel(), false);
                boolean createIntel = false;
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3AlphaTold", true);
                // only the first planet with the ore growth condition is considered
                for (PlanetAPI p : Global.getSector().getPlayerFleet().getStarSystem().getPlanets()) {
                    // The scan covers only the system the player fleet is currently in, and null
                    // entries are skipped.
                    if (p != null && p.hasCondition("ctb_ore_growth")) {
                        // The memory value is null-checked before getBoolean, so a planet without
                        // the key counts as not flagged.
                        if (p.getMemoryWithoutUpdate().get("$CTB_Strange_Planet") != null && p.getMemoryWithoutUpdate().getBoolean("$CTB_Strange_Planet")) {
                            CTBStage3ReturnIntel intel = new CTBStage3ReturnIntel(p, true, "$CTB_Strange_Planet", textManager.GenerateRandomTexts("Intel_Explore_String", false), "CTB_Survey_Planet", "$CTBMission3KnowPlanet");
                            // An intel that already reports itself done is neither added nor
                            // scheduled, yet createIntel is still set, so stage three is kept.
                            if (!intel.isDone()) {
                                Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                                Global.getSector().addScript(intel);
                            }
                            createIntel = true;
                            break;
                        }
                        break;
                    }
                }
                // No flagged planet was found, or the first ore-growth planet lacked the flag, so
                // the stage-three flag is cleared and no return step remains.
                if (!createIntel) {
                    CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false, "$CTB_Bar_Mission_Event_Data");
                }
                return true;
            } else if (k.equals("planetKnow")) {
                Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3KnowPlanet", true);
            } else if (k.equals("CheckBuilding")) {
                // Dev mode is passed on so that checkCargo treats a shortfall as delivered.
                boolean Dev = Global.getSettings().isDevMode();
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                // All five checks run before the combined test. Each commodity is therefore
                // deposited, fully or in part, even when another one is short, and the outstanding
                // amounts stay in event data for a later visit.
                boolean hasMetal = checkCargo(dialog.getTextPanel(), cargo, "NeedMetal", "metals", Global.getSettings().getCommoditySpec("metals").getName(), Dev);
                boolean hasRareMetal = checkCargo(dialog.getTextPanel(), cargo, "NeedRareM", "rare_metals", Global.getSettings().getCommoditySpec("rare_metals").getName(), Dev);
                boolean hasHeavyMachinery = checkCargo(dialog.getTextPanel(), cargo, "NeedHeavyM", "heavy_machinery", Global.getSettings().getCommoditySpec("heavy_machinery").getName(), Dev);
                boolean hasSupplies = checkCargo(dialog.getTextPanel(), cargo, "NeedSupply", "supplies", Global.getSettings().getCommoditySpec("supplies").getName(), Dev);
                boolean hasCrew = checkCargo(dialog.getTextPanel(), cargo, "NeedCrew", "crew", Global.getSettings().getCommoditySpec("crew").getName(), Dev);
                // The station is built only when every requirement is met in this same call, that
                // is, when each check returned true.
                if (hasMetal && hasRareMetal && hasHeavyMachinery && hasSupplies && hasCrew) {
                    CTBEventPersonData mainperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById("$CTB_Chara_alpha");
                    dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(), false);
                    mainperson.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                    mainperson.getController().Action_Speak(null, null, false);
                    mainperson.getController().Action_Speak(null, null, false);
                    // Completing the delivery gives five story points, against one for each
                    // mission ending above.
                    Global.getSector().getPlayerStats().addStoryPoints(5, dialog.getTextPanel(), false);
                    dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_Delv_Complete", true));
                    CTBBarMissionEvent.buildNPCStation(false, 0);
                    CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().unset("$CTB_Strange_Planet_BuildStation");
                }
            } else if (k.equals("salvageShip")) {
                CjyToolClass.setEventData("$CTB_Bar_Mission_Active", false, "$CTB_Bar_Mission_Event_Data");
                Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
                // The stored value is null-checked before the Boolean cast, because unboxing a
                // missing entry would throw.
                if (CjyToolClass.getEventData("$CTB_Bar_Mission_Event_Stage3_data", "$CTB_Bar_Mission_Event_Data") != null
                        && (Boolean) CjyToolClass.getEventData("$CTB_Bar_Mission_Event_Stage3_data", "$CTB_Bar_Mission_Event_Data")) {
                    // If the mission data holds no planet, the mission still ends and the story
                    // point is still granted, but no intel is created.
                    PlanetAPI planet = (PlanetAPI) CjyToolClass.getEventData("CTB_Mission_Data_planet", "$CTB_Bar_Mission_Event_Data");
                    if (planet != null) {
                        CTBStage3ReturnIntel intel = new CTBStage3ReturnIntel(planet, false, "$CTB_Stage3_Planet", textManager.GenerateRandomTexts("Intel_BringShip_String", false), "CTB_CharaAlpha_Intel", null);
                        if (!intel.isDone()) {
                            Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
                            Global.getSector().addScript(intel);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deposits up to the outstanding amount of one commodity stored under Datakey and reports the
     * result in the text panel. It returns true when the requirement is fully met, or in dev mode.
     * A partial deposit lowers the stored amount, so repeated calls work the requirement down
     * toward zero.
     */
    private boolean checkCargo(TextPanelAPI text, CargoAPI cargo, String Datakey, String commodityid, String commodityname, boolean Dev) {
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        // The event data for Datakey holds the amount still needed as an Integer.
        int num = (Integer) CTBBarMissionEvent.getEventData(Datakey);
        float num_ = cargo.getCommodityQuantity(commodityid);
        String unit = textManager.GenerateRandomTexts("Intel_Unit_String", false);
        // keep a reserve of supplies and the fleet's minimum crew
        if (commodityid.contentEquals("supplies")) {
            // Example: with 600 supplies in cargo, 400 count as available.
            num_ -= 200;
        } else if (commodityid.contentEquals("crew")) {
            unit = textManager.GenerateRandomTexts("Intel_Unit_String_for_crew", false);
            int needc = (int) Global.getSector().getPlayerFleet().getFleetData().getMinCrew();
            num_ -= needc;
        }
        // The reserve can exceed what is carried, as with 150 supplies giving -50, so the count is
        // clamped to zero and nothing is taken.
        if (num_ < 0) {
            num_ = 0;
        }
        String add = "";
        // Example: 500 needed and 400 available removes 400, stores 100 as still needed, and
        // reports the remainder.
        if (num_ < num) {
            if (num_ > 0) {
                add = textManager.GenerateRandomTexts("Intel_Putted_String", false) + (int) num_ + unit;
                num = (int) ((float) num - num_);
                cargo.removeCommodity(commodityid, num_);
                CTBBarMissionEvent.setEventData(Datakey, num);
            }
            // When nothing could be deposited, the prefix stays empty and only the remaining
            // amount is printed.
            text.addPara(add + " " + textManager.GenerateRandomTexts("Intel_Remaining_String", false) + num + unit + commodityname);
            // In dev mode a shortfall is reported but treated as satisfied, so the build can be
            // tested without the goods.
            if (Dev) {
                text.addPara(textManager.GenerateRandomTexts("DevMission_Complete_Dev", false));
                return true;
            } else {
                return false;
            }
        } else {
            // Only the needed amount is removed, not everything available. For example, 700
            // available against 500 needed takes 500 and stores 0.
            cargo.removeCommodity(commodityid, num);
            CTBBarMissionEvent.setEventData(Datakey, 0);
            text.addPara(textManager.GenerateRandomTexts("Intel_PuttedEnough_String", false) + commodityname);
            return true;
        }
    }
}
