// Stand-in for the game's SetStoryOption (also a rule command): makes a dialog option cost story points; the option is disabled while the player has fewer, and the rule dialog spends them when the player picks it.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class SetStoryOption extends BaseCommandPlugin {
    /** As a script line: "SetStoryOption optionId points", the points a number or a "$variable". */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        set(dialog, params.get(1).getInt(memoryMap), params.get(0).getString(memoryMap), null, null, null);
        return true;
    }

    /**
     * Makes the option cost that many story points. The bonus experience id, the sound and the
     * log text say what the game shows and grants on the pick; the stand-in keeps none of them.
     */
    public static void set(InteractionDialogAPI dialog, int storyPoints, Object optionId, String bonusXPId,
                           String soundId, String logText) {
        OptionPanelAPI options = dialog.getOptionPanel();
        options.setStoryPoints(optionId, storyPoints);
        if (Global.getSector().getPlayerStats().getStoryPoints() < storyPoints) options.setEnabled(optionId, false);
    }
}
