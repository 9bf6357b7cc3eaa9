// Stand-in for the game's rule-based dialog plugin: a dialog run by rules.csv; it fires OpenInteractionDialog when opened, OpenCommLink when the player talks to a person of the market's comm directory, and DialogOptionSelected (with $option set) when the player picks an option.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;

import java.util.HashMap;
import java.util.Map;

public class RuleBasedInteractionDialogPluginImpl implements InteractionDialogPlugin {
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
    private InteractionDialogAPI dialog;

    /** Local memory is the target's (a fresh one without a target); global memory is the sector's, player memory the player fleet's. */
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        memoryMap.put("local", dialog.getInteractionTarget() == null ? new MemoryAPI() : dialog.getInteractionTarget().getMemoryWithoutUpdate());
        memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
        if (Global.getSector().getPlayerFleet() != null) memoryMap.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
        FireBest.fire(null, dialog, memoryMap, "OpenInteractionDialog");
    }

    /** A story option's points are spent when it is picked. */
    public void optionSelected(String optionText, Object optionData) {
        int storyPoints = dialog.getOptionPanel().getStoryPoints(optionData);
        if (storyPoints > 0) Global.getSector().getPlayerStats().addStoryPoints(-storyPoints, dialog.getTextPanel(), false);
        memoryMap.get("local").set("$option", optionData);
        FireBest.fire(null, dialog, memoryMap, "DialogOptionSelected");
    }

    /** Host side: the player opens a comm link with a person listed in the market's comm directory; "$person." reads the person's memory. */
    public void openCommLink(PersonAPI person) {
        if (!dialog.getInteractionTarget().getMarket().getCommDirectory().getPeople().contains(person)) {
            throw new IllegalArgumentException(person.getId() + " is not in the comm directory of " + dialog.getInteractionTarget().getMarket().getId());
        }
        memoryMap.put("person", person.getMemoryWithoutUpdate());
        FireBest.fire(null, dialog, memoryMap, "OpenCommLink");
    }

    public Map<String, MemoryAPI> getMemoryMap() {
        return memoryMap;
    }
}
