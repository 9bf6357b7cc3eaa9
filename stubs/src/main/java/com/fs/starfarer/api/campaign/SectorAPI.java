// Stand-in for the game's sector: the campaign's clock and scripts, advanced frame by frame.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;

import java.util.ArrayList;
import java.util.List;

public class SectorAPI {
    private final CampaignClockAPI clock = new CampaignClockAPI();
    private final List<EveryFrameScript> scripts = new ArrayList<>();

    public CampaignClockAPI getClock() {
        return clock;
    }

    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    public void removeScript(EveryFrameScript script) {
        scripts.remove(script);
    }

    public List<EveryFrameScript> getScripts() {
        return new ArrayList<>(scripts);
    }

    /** Host side: one campaign frame; finished scripts are dropped. */
    public void advance(float amount) {
        clock.advance(amount);
        for (EveryFrameScript s : getScripts()) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
    }
}
