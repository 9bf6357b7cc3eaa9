// Stand-in for the game's rule command: a class in the rulecmd package that a rules.csv line runs by its simple name.
package com.fs.starfarer.api.campaign.rules;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public interface CommandPlugin {
    boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap);
}
