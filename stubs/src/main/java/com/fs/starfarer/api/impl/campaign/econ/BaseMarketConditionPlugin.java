// Stand-in for the game's BaseMarketConditionPlugin: a condition plugin that keeps its market and condition; the base applies nothing of its own.
package com.fs.starfarer.api.impl.campaign.econ;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.HashMap;
import java.util.Map;

public class BaseMarketConditionPlugin implements MarketConditionPlugin {
    protected MarketAPI market;
    protected MarketConditionAPI condition;

    public void init(MarketAPI market, MarketConditionAPI condition) {
        this.market = market;
        this.condition = condition;
    }

    public void apply(String id) {
    }

    public void unapply(String id) {
    }

    public void advance(float amount) {
    }

    /** The source id of the condition's modifiers. */
    public String getModId() {
        return condition.getIdForPluginModifications();
    }

    public String getName() {
        return condition.getName();
    }

    /** Tokens of the condition's description and their values; the base has none. */
    public Map<String, String> getTokenReplacements() {
        return new HashMap<>();
    }

    /** Tooltip section after the description: the stand-in shows no tooltips, the base adds nothing. */
    protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
    }
}
