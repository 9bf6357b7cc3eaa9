// Stand-in for the game's market condition: a condition of data/campaign/market_conditions.csv on a market, with the plugin its row names.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;

public class MarketConditionAPI {
    private final String id;
    private final MarketConditionSpecAPI spec;
    private final MarketConditionPlugin plugin;
    private boolean surveyed;

    /** Host side: see MarketAPI.addCondition. The spec's plugin, if it names one, is made and initialised. */
    public MarketConditionAPI(String id, MarketAPI market) {
        this.id = id;
        spec = Global.getSettings().getMarketConditionSpec(id);
        plugin = spec == null ? null : (MarketConditionPlugin) Global.getSettings().newInstance(spec.getPlugin());
        if (plugin != null) plugin.init(market, this);
    }

    public MarketConditionSpecAPI getSpec() {
        return spec;
    }

    /** The spec's plugin, or null. */
    public MarketConditionPlugin getPlugin() {
        return plugin;
    }

    /** The source id under which the plugin's modifiers go: the condition's id. */
    public String getIdForPluginModifications() {
        return id;
    }

    /** The spec's name, or the id. */
    public String getName() {
        return spec == null ? id : spec.getName();
    }

    public boolean isSurveyed() {
        return surveyed;
    }

    public void setSurveyed(boolean surveyed) {
        this.surveyed = surveyed;
    }

    public String getId() {
        return id;
    }
}
