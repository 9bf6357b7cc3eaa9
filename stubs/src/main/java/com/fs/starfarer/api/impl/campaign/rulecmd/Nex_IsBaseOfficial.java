// Stand-in for Nexerelin's rule command that tells whether the person spoken to holds a base official's post; other mods add their posts to ADMIN_POSTS.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Nex_IsBaseOfficial extends BaseCommandPlugin {
    public static final Set<String> ADMIN_POSTS = new LinkedHashSet<>();

    /** True when the local memory's $postId is one of the posts. */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return ADMIN_POSTS.contains(memoryMap.get("local").getString("$postId"));
    }
}
