// Stand-in for the game's HullModEffect: what the host calls on a hull mod's script.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.HullModSpecAPI;

public interface HullModEffect {
    void init(HullModSpecAPI spec);

    void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id);

    void applyEffectsAfterShipCreation(ShipAPI ship, String id);

    void advanceInCombat(ShipAPI ship, float amount);

    /** Each campaign frame, for each fleet member that has the hull mod. */
    void advanceInCampaign(com.fs.starfarer.api.fleet.FleetMemberAPI member, float amount);

    boolean isApplicableToShip(ShipAPI ship);

    /** Whether the hull mod changes what things cost to fit (the refit screen then recomputes them). */
    boolean affectsOPCosts();

    String getUnapplicableReason(ShipAPI ship);

    String getDescriptionParam(int index, ShipAPI.HullSize hullSize);

    String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize);
}
