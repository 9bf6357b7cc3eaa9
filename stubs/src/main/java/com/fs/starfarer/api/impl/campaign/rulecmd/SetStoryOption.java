// Stand-in for the game's SetStoryOption: makes a dialog option cost story points; the option is disabled while the player has fewer, and taking it (select, the host's click) spends them.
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

    /** Host side: the player takes the enabled option: a story option spends its story points, then the dialog's plugin runs it. */
    public static void select(InteractionDialogAPI dialog, Object optionId) {
        OptionPanelAPI options = dialog.getOptionPanel();
        if (!options.isEnabled(optionId)) throw new IllegalStateException("option " + optionId + " is not offered");
        int cost = options.getStoryPoints(optionId);
        if (cost > 0) Global.getSector().getPlayerStats().addStoryPoints(-cost, dialog.getTextPanel(), false);
        dialog.getPlugin().optionSelected(options.getOptions().get(optionId), optionId);
    }
}
