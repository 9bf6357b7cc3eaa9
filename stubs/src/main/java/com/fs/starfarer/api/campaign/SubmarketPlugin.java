// Stand-in for the game's submarket plugin: the class data/campaign/submarkets.csv names for a submarket.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public interface SubmarketPlugin {
    /** Called once the submarket is made; a plugin that keeps its submarket overrides this. */
    default void init(SubmarketAPI submarket) {
    }
}
