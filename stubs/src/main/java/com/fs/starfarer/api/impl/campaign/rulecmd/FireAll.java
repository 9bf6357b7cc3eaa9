// Stand-in for the game's FireAll: runs every row of data/campaign/rules.csv for a trigger whose conditions hold, in file order.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class FireAll {
    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
        List<JSONObject> rows = FireBest.matching(trigger, dialog, memoryMap);
        for (JSONObject row : rows) FireBest.run(row, dialog, memoryMap);
        return !rows.isEmpty();
    }
}
