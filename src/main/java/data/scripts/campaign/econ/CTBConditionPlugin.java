/*
 * Shared base for market conditions that add demand to a named industry on the market and measure
 * how much of that demand local supply fails to meet. Subclasses call demand on each apply under
 * this condition's mod id, then read the shortfall back through getMaxDeficit.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.util.Pair;

import data.scripts.everyframe.CTBObjRunner;

public class CTBConditionPlugin extends BaseMarketConditionPlugin {

    /**
     * Adds a flat demand under this condition's mod id, so a repeat apply replaces the earlier
     * value instead of stacking on it. Does nothing when the market lacks the industry.
     */
    public void demand(String commodity, int quantity, String industry) {
        if (market.getIndustry(industry) != null)
            market.getIndustry(industry).getDemand(commodity).getQuantity().modifyFlat(
                    getModId(),
                    quantity,
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBConditionPlugin_01", false) + "(" + getName() + ")");
    }

    /**
     * Returns the commodity with the largest gap of demand minus available, clamped at zero; e.g.
     * demand 5 with 3 available gives 2. With no shortfall at all, one stays null and two stays 0,
     * and on a tie the earlier commodity is kept.
     */
    public Pair<String, Integer> getMaxDeficit(Industry ind, String... commodityIds) {
        Pair<String, Integer> result = new Pair<>();
        result.two = 0;

        for (String commodity : commodityIds) {
            int demand = (int) ind.getDemand(commodity).getQuantity().getModifiedValue();
            CommodityOnMarketAPI com = market.getCommodityData(commodity);
            int supply = com.getAvailable();
            int deficit = Math.max(demand - supply, 0);
            if (deficit > result.two) {
                result.one = commodity;
                result.two = deficit;
            }
        }

        return result;
    }

    public MutableStat getDemand(String commodity) {
        return market.getCommodityData(commodity).getDemand().getDemand();
    }
}
