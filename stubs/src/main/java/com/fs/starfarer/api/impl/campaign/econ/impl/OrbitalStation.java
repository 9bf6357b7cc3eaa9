// Stand-in for the game's OrbitalStation: an orbital station industry; the stand-in's does the base's plain work.
package com.fs.starfarer.api.impl.campaign.econ.impl;

public class OrbitalStation extends BaseIndustry {
}
