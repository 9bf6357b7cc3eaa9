// Stand-in for Nexerelin's rule command that tells whether the person spoken to holds a base official's post: the posts other mods add to ADMIN_POSTS (no rule here runs the command).
package com.fs.starfarer.api.impl.campaign.rulecmd;

import java.util.LinkedHashSet;
import java.util.Set;

public class Nex_IsBaseOfficial {
    public static final Set<String> ADMIN_POSTS = new LinkedHashSet<>();
}
