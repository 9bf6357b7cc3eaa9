/*
 * Static wrappers that run Nex_RebellionActions and Nex_StabilizePackage with the arguments
 * unchanged and return their results. Each call builds a fresh command instance, so no state
 * carries from one call to the next.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class CTB_NexCommands {
    public static boolean Nex_RebellionActions(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return new Nex_RebellionActions().execute(ruleId,dialog,params,memoryMap);
    }

    public static boolean Nex_StabilizePackage(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return new Nex_StabilizePackage().execute(ruleId,dialog,params,memoryMap);
    }
}
