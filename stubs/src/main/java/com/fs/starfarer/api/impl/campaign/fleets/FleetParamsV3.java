// Stand-in for the game's fleet parameters: what the fleet factory builds (faction, fleet type, combat points, ships to add, a cap on ships, the random to draw with).
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.econ.MarketAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.List;
import java.util.Random;

public class FleetParamsV3 {
    public String factionId;
    public String fleetType;
    public float combatPts;
    /** Variant ids put in the fleet on top of the combat points. */
    public List<String> addShips;
    /** At most this many ships in all; null for no cap. */
    public Integer maxNumShips;
    /** Draws the ships; null means the shared random. */
    public Random random;
    /** S-mods are not modelled: kept only. */
    public int averageSMods;
    /** Phase ships are not told apart here: kept only. */
    public boolean banPhaseShipsEtc;
    /** The factory never falls back to another faction's ships here: kept only. */
    public boolean blockFallback;

    public FleetParamsV3(MarketAPI source, Vector2f locInHyper, String factionId, Float qualityOverride, String fleetType,
                         float combatPts, float freighterPts, float tankerPts, float transportPts, float linerPts,
                         float utilityPts, float qualityMod) {
        this.factionId = factionId;
        this.fleetType = fleetType;
        this.combatPts = combatPts;
    }

    /** A fleet of the market's faction. */
    public FleetParamsV3(MarketAPI source, String fleetType, float combatPts, float freighterPts, float tankerPts, float transportPts,
                         float linerPts, float utilityPts, float qualityMod) {
        this(source, null, source.getFactionId(), null, fleetType, combatPts, freighterPts, tankerPts, transportPts, linerPts, utilityPts, qualityMod);
    }
}
