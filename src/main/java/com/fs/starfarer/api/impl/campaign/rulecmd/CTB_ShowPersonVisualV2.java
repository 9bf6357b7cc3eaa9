/*
 * Plays a portrait animation for a bar character without changing what the visual panel shows. It
 * reads the same positional parameters as the parent and uses the inherited getFace and setFace.
 * With no parameters, or with only an id, it performs no action and returns true.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

public class CTB_ShowPersonVisualV2 extends CTB_ShowPersonVisual {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        dialog.getInteractionTarget();
        if (params.size() > 0) {
            String id = params.get(0).getString(memoryMap);
            // Unlike the parent, this never calls showPersonInfo, so the animation acts on the
            // controller while the panel keeps whatever it was already showing.
            CTBEventPersonData mainperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(id);
            if (params.size() > 1) {
                CTBCharaPortraitsManager.CharaFelling felling = null;
                CTBCharaPortraitsManager.CharaFelling felling_next = null;
                boolean clear = false;
                String act = params.get(1).getString(memoryMap);
                // As in the parent, unknown face names become null, and the clear flag defaults to
                // false when the fifth parameter is absent.
                if (params.size() > 2) {
                    String face_ = params.get(2).getString(memoryMap);
                    felling = this.getFace(face_);
                }

                if (params.size() > 3) {
                    String face_ = params.get(3).getString(memoryMap);
                    felling_next = this.getFace(face_);
                }

                if (params.size() > 4) {
                    clear = params.get(4).getBoolean(memoryMap);
                }

                if (act.contentEquals("Speak")) {
                    mainperson.getController().Action_Speak(felling, felling_next, clear);
                } else if (act.contentEquals("Blink")) {
                    mainperson.getController().Action_Blink(felling, felling_next, clear);
                } else if (act.contentEquals("Laugh")) {
                    mainperson.getController().Action_Laugh(felling, felling_next, clear);
                } else if (act.contentEquals("Shock")) {
                    // Shock and Fear take only the next face; the current face read above is
                    // ignored for them.
                    mainperson.getController().Action_Shock(felling_next, clear);
                } else if (act.contentEquals("Fear")) {
                    mainperson.getController().Action_Fear(felling_next, clear);
                } else if (params.size() > 2) {
                    String f = params.get(2).getString(memoryMap);
                    this.setFace(mainperson, f);
                }
            }

            return true;
        } else {
            return true;
        }
    }
}
