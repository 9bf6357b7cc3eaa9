// Stand-in for the game's market immigration modifier: a condition or industry that changes who moves to a market.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;

public interface MarketImmigrationModifier {
    /** Changes the incoming population of the market. */
    void modifyIncoming(MarketAPI market, PopulationComposition incoming);
}
