// Stand-in for the game's factory: creates fleet members from variants, and markets.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class FactoryAPI {
    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantId) {
        return new FleetMemberAPI(type, Global.getSettings().getVariant(variantId));
    }

    /** A new market, in no economy yet. */
    public MarketAPI createMarket(String id, String name, int size) {
        return new MarketAPI(id, name, size);
    }
}
