// Stand-in for the game's BaseSubmarketPlugin: a submarket plugin with its market, submarket and cargo, restocked with the commodities it should have up to their stockpile limits.
package com.fs.starfarer.api.impl.campaign.submarkets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public class BaseSubmarketPlugin implements SubmarketPlugin {
    protected MarketAPI market;
    protected SubmarketAPI submarket;
    protected CargoAPI cargo;

    public void init(SubmarketAPI submarket) {
        this.submarket = submarket;
        market = submarket.getMarket();
    }

    /** Made on first use. */
    public CargoAPI getCargo() {
        if (cargo == null) cargo = Global.getFactory().createCargo(true);
        return cargo;
    }

    /** Each commodity of the market that the submarket should have is topped up to its stockpile limit. */
    public void updateCargoPrePlayerInteraction() {
        for (CommodityOnMarketAPI com : market.getAllCommodities()) {
            if (!shouldHaveCommodity(com)) continue;
            float missing = getStockpileLimit(com) - getCargo().getCommodityQuantity(com.getId());
            if (missing > 0f) getCargo().addCommodity(com.getId(), missing);
        }
    }

    /** The base stocks nothing. */
    public boolean shouldHaveCommodity(CommodityOnMarketAPI com) {
        return false;
    }

    public int getStockpileLimit(CommodityOnMarketAPI com) {
        return 0;
    }

    public String getBuyVerb() {
        return "Buy";
    }

    public String getSellVerb() {
        return "Sell";
    }
}
