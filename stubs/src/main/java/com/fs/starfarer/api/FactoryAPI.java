// Stand-in for the game's factory: creates fleet members from variants.
package com.fs.starfarer.api;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class FactoryAPI {
    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantId) {
        return new FleetMemberAPI(type, Global.getSettings().getVariant(variantId));
    }
}
