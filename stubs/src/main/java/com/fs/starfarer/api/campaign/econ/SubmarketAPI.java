// Stand-in for the game's submarket: one of a market's shops or its storage, with its own cargo and plugin.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;

public class SubmarketAPI {
    private final String specId;
    private final MarketAPI market;
    private final CargoAPI cargo = new CargoAPI();
    private final SubmarketPlugin plugin;

    /** Host side: see MarketAPI.addSubmarket; the spec's plugin class, if any, is made and initialised. */
    public SubmarketAPI(SubmarketSpecAPI spec, MarketAPI market) {
        this.specId = spec.getId();
        this.market = market;
        plugin = (SubmarketPlugin) Global.getSettings().newInstance(spec.getPlugin());
        if (plugin != null) plugin.init(this);
    }

    public String getSpecId() {
        return specId;
    }

    public MarketAPI getMarket() {
        return market;
    }

    /** The plugin's cargo, or the submarket's own without one. */
    public CargoAPI getCargo() {
        return plugin != null && plugin.getCargo() != null ? plugin.getCargo() : cargo;
    }

    /** The market's faction. */
    public FactionAPI getFaction() {
        return market.getFaction();
    }

    /** The spec's plugin, or null. */
    public SubmarketPlugin getPlugin() {
        return plugin;
    }
}
