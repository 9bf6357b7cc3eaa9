// Stand-in for the game's economy: its markets, advanced each frame, and the daily tick that reapplies their industries and conditions, shares supply between them and restocks their submarkets.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EconomyAPI {
    private final List<MarketAPI> markets = new ArrayList<>();

    public void addMarket(MarketAPI market, boolean withJunkAndChatter) {
        markets.add(market);
    }

    public MarketAPI getMarket(String id) {
        for (MarketAPI m : markets) if (m.getId().equals(id)) return m;
        return null;
    }

    public List<MarketAPI> getMarketsCopy() {
        return new ArrayList<>(markets);
    }

    /** The markets in the location. */
    public List<MarketAPI> getMarkets(LocationAPI location) {
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI m : markets) if (m.getContainingLocation() == location) out.add(m);
        return out;
    }

    /** The star systems that hold a market, each once. */
    public List<StarSystemAPI> getStarSystemsWithMarkets() {
        List<StarSystemAPI> out = new ArrayList<>();
        for (MarketAPI m : markets) if (m.getStarSystem() != null && !out.contains(m.getStarSystem())) out.add(m.getStarSystem());
        return out;
    }

    /**
     * Host side: one economy day. Every market reapplies its industries (they read what was
     * available after the last tick), then its conditions (which may change what the industries
     * trade); then each commodity a market's industries trade is available
     * there up to the largest supply of it on any market of the economy.
     */
    public void tick() {
        for (MarketAPI m : markets) {
            m.reapplyIndustries();
            m.reapplyConditions();
        }
        Map<String, Integer> best = new HashMap<>();
        for (MarketAPI m : markets) m.getSupplies().forEach((id, q) -> best.merge(id, q, Math::max));
        for (MarketAPI m : markets) m.setAvailable(best);
        for (MarketAPI m : getMarketsCopy()) m.updateSubmarketStock();
    }

    /** Host side: one campaign frame of every market. */
    public void advance(float amount) {
        for (MarketAPI m : getMarketsCopy()) m.advance(amount);
    }
}
