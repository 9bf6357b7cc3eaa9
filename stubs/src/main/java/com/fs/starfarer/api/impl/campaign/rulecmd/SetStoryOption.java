// Stand-in for the game's SetStoryOption: makes a dialog option cost story points; the option is disabled while the player has fewer, and the rule dialog spends them when the player picks it.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;

public class SetStoryOption {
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
