// Stand-in for the game's industry: the class industries.csv names for an industry id, applied to its market at every economy tick.
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface Industry {
    void init(String id, MarketAPI market);

    String getId();

    void apply();

    void unapply();

    MutableCommodityQuantity getSupply(String commodityId);

    MutableCommodityQuantity getDemand(String commodityId);

    List<MutableCommodityQuantity> getAllSupply();

    List<MutableCommodityQuantity> getAllDemand();

    boolean isFunctional();
}
