/*
 * Prints one greeting paragraph for a mission contact dialog. The second parameter names the
 * greeting, and the first is a fleet size that only the pirate greeting uses. Texts come from the
 * shared text manager by key, with "_EX" variants when the player person's memory holds
 * "$CTBExStart". A dialog and a player fleet are required: without either the command returns
 * false, and with both it returns true.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

public class CTB_Mission1GetText extends BaseCommandPlugin {

    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (dialog == null) {
            return false;
        }
        if (Global.getSector().getPlayerFleet() == null) {
            return false;
        }
        String txt = "";
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        boolean isExtraStart = false;
        if (Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart")) {
            isExtraStart = true;
        }
        // At least two parameters are required; the size must read as an int even for greetings
        // that ignore it.
        int size = params.get(0).getInt(memoryMap);
        String k = params.get(1).getString(memoryMap);
        if (k.equals("ctb_mission_pirategreeting")) {
            // The size is scaled by a random factor between 1 and 2. For example, size 100 with
            // factor 1.5 gives 150, so a fleet of 200 points gets the fearful greeting, while one
            // of 120 gets the normal one.
            if (size * (Math.random() + 1.0) < Global.getSector().getPlayerFleet().getFleetPoints()) {
                if (isExtraStart) {
                    txt = textManager.GenerateRandomTexts("Dialog_PirateContact_Fear_EX", true);
                } else {
                    txt = textManager.GenerateRandomTexts("Dialog_PirateContact_Fear", true);
                }
            } else {
                if (isExtraStart) {
                    txt = textManager.GenerateRandomTexts("Dialog_PirateContact_EX", true);
                } else {
                    txt = textManager.GenerateRandomTexts("Dialog_PirateContact", true);
                }
            }
        } else if (k.equals("ctb_mission_remnantsgreeting")) {
            String add;
            String add2;
            String add3;
            add = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P1A", false);
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            // The cargo must hold more than one unit; exactly one unit keeps the default first
            // part.
            if (cargo != null && cargo.getCommodityQuantity("lobster") > 1.0f) {
                add = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P1B", false);
            }
            add2 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P2", false);
            add3 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P3", false);
            // The extra start replaces only the second and third variable parts; the rest of the
            // message is the same.
            if (isExtraStart) {
                add2 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P2_EX", false);
                add3 = textManager.GenerateRandomTexts("Dialog_RemnantsContact_P3_EX", false);
            }
            // The message opens with a quote mark and joins the fixed parts P4 to P11 around the
            // three chosen parts. Only P5 and P11 are requested with true as the second argument.
            txt = "\""
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P4", false)
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P5", true)
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P6", false)
                    + add
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P7", false)
                    + add2
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P8", false)
                    + add3
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P9", false)
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P10", false)
                    + textManager.GenerateRandomTexts("Dialog_RemnantsContact_P11", true);
        } else if (k.equals("ctb_QBmission_greeting")) {
            // Both this greeting and the rebel greeting below use the same text key.
            txt = textManager.GenerateRandomTexts("Dialog_FakeAlphaContact", false);
        } else if (k.equals("ctb_Rebel_greeting")) {
            txt = textManager.GenerateRandomTexts("Dialog_FakeAlphaContact", false);
        }
        // A key matching no branch leaves txt empty, so an empty paragraph is added and true is
        // still returned.
        dialog.getTextPanel().addPara(txt);
        return true;
    }
}
