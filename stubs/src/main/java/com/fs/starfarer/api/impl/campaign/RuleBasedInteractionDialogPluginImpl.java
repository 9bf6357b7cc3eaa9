// Stand-in for the game's rule-based dialog plugin: a dialog run by rules.csv; it fires OpenInteractionDialog when opened and DialogOptionSelected (with $option set) when the player picks an option.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;

import java.util.HashMap;
import java.util.Map;

public class RuleBasedInteractionDialogPluginImpl implements InteractionDialogPlugin {
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
    private InteractionDialogAPI dialog;

    /** Local memory is the target's (a fresh one without a target); global memory is the sector's. */
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        memoryMap.put("local", dialog.getInteractionTarget() == null ? new MemoryAPI() : dialog.getInteractionTarget().getMemoryWithoutUpdate());
        memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
        FireBest.fire(null, dialog, memoryMap, "OpenInteractionDialog");
    }

    public void optionSelected(String optionText, Object optionData) {
        memoryMap.get("local").set("$option", optionData);
        FireBest.fire(null, dialog, memoryMap, "DialogOptionSelected");
    }

    public Map<String, MemoryAPI> getMemoryMap() {
        return memoryMap;
    }
}
