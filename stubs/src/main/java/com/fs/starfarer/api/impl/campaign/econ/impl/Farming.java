// Stand-in for the game's Farming industry: the planet types that farm the sea (aquaculture).
package com.fs.starfarer.api.impl.campaign.econ.impl;

import java.util.Set;

public class Farming extends BaseIndustry {
    public static final Set<String> AQUA_PLANETS = Set.of("water");
}
