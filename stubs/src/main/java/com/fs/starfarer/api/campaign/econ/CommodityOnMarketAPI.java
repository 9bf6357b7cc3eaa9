// Stand-in for the game's commodity on a market: how much of it the market can get and its industries demand, as the last economy tick found.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;

public class CommodityOnMarketAPI {
    private final String id;
    private final MarketDemandAPI demand = new MarketDemandAPI();
    private int available;

    CommodityOnMarketAPI(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The commodity's spec. */
    public CommoditySpecAPI getCommodity() {
        return Global.getSettings().getCommoditySpec(id);
    }

    public MarketDemandAPI getDemand() {
        return demand;
    }

    public int getAvailable() {
        return available;
    }

    void setAvailable(int available) {
        this.available = available;
    }
}
