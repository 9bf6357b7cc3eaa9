// Stand-in for the game's comm message: only what clicking a campaign message opens is used.
package com.fs.starfarer.api.campaign.comm;

public interface CommMessageAPI {
    enum MessageClickAction {
        INTEL_TAB
    }
}
