// Stand-in for the game's factory: creates fleet members from variants, markets, cargo, orbits and jump points.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class FactoryAPI {
    /** A member of the variant; an id with no variant is an error. */
    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantId) {
        ShipVariantAPI variant = Global.getSettings().getVariant(variantId);
        if (variant == null) throw new RuntimeException("no variant " + variantId);
        return new FleetMemberAPI(type, variant);
    }

    /** A new market, in no economy yet. */
    public MarketAPI createMarket(String id, String name, int size) {
        return new MarketAPI(id, name, size);
    }

    /** An empty cargo (stacks are never limited here, whatever the flag). */
    public CargoAPI createCargo(boolean unlimitedStacks) {
        return new CargoAPI();
    }

    /** An orbit for an entity to take (see SectorEntityToken.setOrbit). */
    public OrbitAPI createCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        return new OrbitAPI(focus, angle, orbitRadius, orbitDays);
    }

    /** A jump point in no location yet. */
    public JumpPointAPI createJumpPoint(String id, String name) {
        return new JumpPointAPI(id, name);
    }
}
