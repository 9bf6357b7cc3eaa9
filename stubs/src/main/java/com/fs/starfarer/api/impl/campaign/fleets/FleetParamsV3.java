// Stand-in for the game's fleet parameters: what the fleet factory builds (faction, fleet type, combat points).
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

import org.lwjgl.util.vector.Vector2f;

public class FleetParamsV3 {
    public String factionId;
    public String fleetType;
    public float combatPts;

    public FleetParamsV3(MarketAPI source, Vector2f locInHyper, String factionId, Float qualityOverride, String fleetType,
                         float combatPts, float freighterPts, float tankerPts, float transportPts, float linerPts,
                         float utilityPts, float qualityMod) {
        this.factionId = factionId;
        this.fleetType = fleetType;
        this.combatPts = combatPts;
    }
}
