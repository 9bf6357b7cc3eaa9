// Stand-in for the game's market condition plugin: the class a row of data/campaign/market_conditions.csv names, which applies the condition's effects to its market.
package com.fs.starfarer.api.campaign.econ;

public interface MarketConditionPlugin {
    /** Called once the condition is made on its market. */
    void init(MarketAPI market, MarketConditionAPI condition);

    /** Puts the condition's effects on its market, under the source id. */
    void apply(String id);

    /** Takes back what apply put on under the source id. */
    void unapply(String id);

    /** A campaign frame. */
    void advance(float amount);
}
