// Stand-in for the game's BaseHazardCondition: a condition that adds its spec's hazard to its market's hazard rating.
package com.fs.starfarer.api.impl.campaign.econ;

public class BaseHazardCondition extends BaseMarketConditionPlugin {
    @Override
    public void apply(String id) {
        float hazard = condition.getSpec().getHazard();
        if (hazard != 0f) market.getHazard().modifyFlat(id, hazard, getName());
    }

    @Override
    public void unapply(String id) {
        market.getHazard().unmodify(id);
    }
}
