// Stand-in for the game's CampaignPlugin: only the priorities with which a mod's picks claim a part of the game.
package com.fs.starfarer.api.campaign;

public interface CampaignPlugin {
    /** From strongest to weakest: of several picks, the one whose priority comes first wins. */
    enum PickPriority {
        HIGHEST, MOD_SPECIFIC, MOD_SET, MOD_GENERAL, CORE_SPECIFIC, CORE_SET, CORE_GENERAL, LOWEST;
    }
}
