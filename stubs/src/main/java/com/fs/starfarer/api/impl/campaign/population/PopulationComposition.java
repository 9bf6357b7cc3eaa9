// Stand-in for the game's PopulationComposition: the make-up of a market's incoming population; the stand-in's markets have no immigration, so it holds nothing.
package com.fs.starfarer.api.impl.campaign.population;

public class PopulationComposition {
}
