// Stand-in for the game's SetStoryOption: makes a dialog option cost story points; the option is disabled while the player has fewer, and picking it spends them.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SetStoryOption {
    /** The story point cost of each story option, by option panel and option id. */
    private static final Map<OptionPanelAPI, Map<Object, Integer>> COSTS = new WeakHashMap<>();

    /**
     * Makes the option cost that many story points. The bonus experience id, the sound and the
     * log text say what the game shows and grants on the pick; the stand-in keeps none of them.
     */
    public static void set(InteractionDialogAPI dialog, int storyPoints, Object optionId, String bonusXPId,
                           String soundId, String logText) {
        OptionPanelAPI options = dialog.getOptionPanel();
        COSTS.computeIfAbsent(options, o -> new HashMap<>()).put(optionId, storyPoints);
        if (Global.getSector().getPlayerStats().getStoryPoints() < storyPoints) options.setEnabled(optionId, false);
    }

    /** Host side: the story points the option costs (0 for an ordinary option). */
    public static int getCost(InteractionDialogAPI dialog, Object optionId) {
        Map<Object, Integer> costs = COSTS.get(dialog.getOptionPanel());
        return costs == null ? 0 : costs.getOrDefault(optionId, 0);
    }

    /** Host side: the player picks the option; its story points are spent. */
    public static void spend(InteractionDialogAPI dialog, Object optionId) {
        int cost = getCost(dialog, optionId);
        if (cost > 0) Global.getSector().getPlayerStats().addStoryPoints(-cost, dialog.getTextPanel(), false);
    }
}
