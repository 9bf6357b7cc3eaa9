// Stand-in for the game's HeavyIndustry: the heavy industry, and the id of the pollution condition it can cause.
package com.fs.starfarer.api.impl.campaign.econ.impl;

public class HeavyIndustry extends BaseIndustry {
    public static final String POLLUTION_ID = "pollution";
}
