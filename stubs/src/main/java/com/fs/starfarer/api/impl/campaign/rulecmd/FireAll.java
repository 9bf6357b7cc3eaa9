// Stand-in for the game's FireAll: runs every row of data/campaign/rules.csv for a trigger whose conditions hold, in file order (their options make one menu); also the script line "FireAll Trigger".
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class FireAll extends BaseCommandPlugin {
    /** As a script line: "FireAll Trigger". */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return fire(ruleId, dialog, memoryMap, params.get(0).getString(memoryMap));
    }

    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
        List<JSONObject> rows = FireBest.matching(trigger, dialog, memoryMap);
        if (rows.stream().anyMatch(FireBest::hasOptions)) dialog.getOptionPanel().clearOptions();
        for (JSONObject row : rows) FireBest.run(row, dialog, memoryMap);
        return !rows.isEmpty();
    }
}
