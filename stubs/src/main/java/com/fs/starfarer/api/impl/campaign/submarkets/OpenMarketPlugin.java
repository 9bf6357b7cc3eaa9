// Stand-in for the game's OpenMarketPlugin: the open market's stockpile rule.
package com.fs.starfarer.api.impl.campaign.submarkets;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;

public class OpenMarketPlugin extends BaseSubmarketPlugin {
    /** A commodity's base stockpile: the units its econ units available on the market stand for. */
    public static float getBaseStockpileLimit(CommodityOnMarketAPI com) {
        return com.getAvailable() * com.getCommodity().getEconUnit();
    }
}
