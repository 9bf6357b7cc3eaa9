/*
 * Points the dialog's visual panel at either the interaction target planet or a bar character
 * portrait, and can play one portrait animation. Parameters are positional: character id or
 * "planetVisual", then action name, current face, next face, and clear flag. getFace turns face
 * names into CharaFelling values and setFace applies one directly. Portraits and their controllers
 * come from the shared CTBObjRunner instance. Every path returns true.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Map;

public class CTB_ShowPersonVisual extends BaseCommandPlugin {

    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // The target is read first because both the "planetVisual" keyword and the no-parameter
        // fallback show it.
        SectorEntityToken target = dialog.getInteractionTarget();
        if (!params.isEmpty()) {
            String id = params.get(0).getString(memoryMap);
            // This keyword is checked before any portrait lookup, so it can never be taken as a
            // character id.
            if ("planetVisual".equals(id)) {
                dialog.getVisualPanel().showPlanetInfo(target);
            } else {
                // The portrait is shown before any animation, so an id passed alone just displays
                // the character.
                CTBEventPersonData mainperson = CTBObjRunner.getInstance().getPortraitsManagerInstance().getbarPersonById(id);
                dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(), false);
                if (params.size() > 1) {
                    CTBCharaPortraitsManager.CharaFelling felling = null;
                    CTBCharaPortraitsManager.CharaFelling felling_next = null;
                    boolean clear = false;
                    String act = params.get(1).getString(memoryMap);
                    // Example: "$CTB_Chara_alpha", "Speak", "HAPPY", "SMILE" gives felling HAPPY,
                    // felling_next SMILE and clear false, because the fifth parameter is absent.
                    if (params.size() > 2) {
                        String face_ = params.get(2).getString(memoryMap);
                        // Face names outside the twelve known ones become null, and the null is
                        // passed on to the action.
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
                        // Shock and Fear take only the next face; the third parameter is read but
                        // unused for them.
                        mainperson.getController().Action_Shock(felling_next, clear);
                    } else if (act.contentEquals("Fear")) {
                        mainperson.getController().Action_Fear(felling_next, clear);
                    } else {
                        // Any other action name counts as a custom action. The face in the third
                        // parameter is applied directly, then the name itself is passed as the
                        // action id.
                        if (params.size() > 2) {
                            String f = params.get(2).getString(memoryMap);
                            this.setFace(mainperson, f);
                        }
                        mainperson.getController().Action_Custom_ActionId(felling, felling_next, clear, act);
                    }

                }
            }
            return true;
        }
        // With no parameters at all, the panel shows the interaction target as a planet.
        dialog.getVisualPanel().showPlanetInfo(target);
        return true;
    }

    /**
     * Sets the controller's face at once for the twelve exact, case-sensitive names; any other
     * name leaves the face unchanged.
     */
    protected void setFace(CTBEventPersonData person, String face) {
        switch (face) {
            case "DEFAULT":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.DEFAULT);
                break;
            case "DEFAULT2":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.DEFAULT2);
                break;
            case "ANGRY":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.ANGRY);
                break;
            case "ANGRY2":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.ANGRY2);
                break;
            case "ANGRYSMILE":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.ANGRYSMILE);
                break;
            case "HAPPY":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.HAPPY);
                break;
            case "NERVOUS":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.NERVOUS);
                break;
            case "SAD":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SAD);
                break;
            case "SAD2":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SAD2);
                break;
            case "SMILE":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);
                break;
            case "SMILE2":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE2);
                break;
            case "TIRED":
                person.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.TIRED);
        }

    }

    /**
     * Maps the same twelve names as setFace to CharaFelling values and returns null for any other
     * name. Callers pass the result straight to controller actions, where null means no face was
     * given.
     */
    protected CTBCharaPortraitsManager.CharaFelling getFace(String face) {
        switch (face) {
            case "DEFAULT":
                return CTBCharaPortraitsManager.CharaFelling.DEFAULT;
            case "DEFAULT2":
                return CTBCharaPortraitsManager.CharaFelling.DEFAULT2;
            case "ANGRY":
                return CTBCharaPortraitsManager.CharaFelling.ANGRY;
            case "ANGRY2":
                return CTBCharaPortraitsManager.CharaFelling.ANGRY2;
            case "ANGRYSMILE":
                return CTBCharaPortraitsManager.CharaFelling.ANGRYSMILE;
            case "HAPPY":
                return CTBCharaPortraitsManager.CharaFelling.HAPPY;
            case "NERVOUS":
                return CTBCharaPortraitsManager.CharaFelling.NERVOUS;
            case "SAD":
                return CTBCharaPortraitsManager.CharaFelling.SAD;
            case "SMILE":
                return CTBCharaPortraitsManager.CharaFelling.SMILE;
            case "SAD2":
                return CTBCharaPortraitsManager.CharaFelling.SAD2;
            case "SMILE2":
                return CTBCharaPortraitsManager.CharaFelling.SMILE2;
            case "TIRED":
                return CTBCharaPortraitsManager.CharaFelling.TIRED;
            default:
                return null;
        }
    }
}
