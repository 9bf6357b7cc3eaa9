// Stand-in for the game's commodity on a market: how much of it the market can get, as the last economy tick found.
package com.fs.starfarer.api.campaign.econ;

public class CommodityOnMarketAPI {
    private final String id;
    private int available;

    CommodityOnMarketAPI(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getAvailable() {
        return available;
    }

    void setAvailable(int available) {
        this.available = available;
    }
}
