// Stand-in for the game's PirateBaseManager: the mark on a star system that has just held a base, so no new base goes there for a while.
package com.fs.starfarer.api.impl.campaign.intel.bases;

import com.fs.starfarer.api.campaign.StarSystemAPI;

public class PirateBaseManager {
    /** Memory key, on the system's centre, of a system recently used for a base. */
    public static final String RECENTLY_USED_FOR_BASE = "$core_recentlyUsedForBase";
    /** How long the mark lasts. */
    public static final float RECENTLY_USED_DAYS = 90f;

    public static void markRecentlyUsedForBase(StarSystemAPI system) {
        system.getCenter().getMemoryWithoutUpdate().set(RECENTLY_USED_FOR_BASE, true, RECENTLY_USED_DAYS);
    }
}
