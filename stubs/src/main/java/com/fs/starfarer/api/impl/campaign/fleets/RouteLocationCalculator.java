// Stand-in for the game's RouteLocationCalculator: where a fleet route enters a star system.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

public class RouteLocationCalculator {
    /** The jump point of the target's system closest to the target; null when the system has none. */
    public static SectorEntityToken findJumpPointToUse(FactionAPI faction, SectorEntityToken target) {
        if (target.getStarSystem() == null) return null;
        SectorEntityToken best = null;
        for (SectorEntityToken jp : target.getStarSystem().getJumpPoints()) {
            if (best == null || Misc.getDistance(jp.getLocation(), target.getLocation()) < Misc.getDistance(best.getLocation(), target.getLocation())) best = jp;
        }
        return best;
    }
}
