// Stand-in for the game's fleet member: a variant with a captain.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public class FleetMemberAPI {
    private final FleetMemberType type;
    private final ShipVariantAPI variant;
    private PersonAPI captain = new PersonAPI();

    public FleetMemberAPI(FleetMemberType type, ShipVariantAPI variant) {
        this.type = type;
        this.variant = variant;
    }

    public FleetMemberType getType() {
        return type;
    }

    public ShipVariantAPI getVariant() {
        return variant;
    }

    public PersonAPI getCaptain() {
        return captain;
    }

    public void setCaptain(PersonAPI captain) {
        this.captain = captain;
    }

    // Campaign: the fleet's side, flagship mark and repair state.
    private final RepairTrackerAPI repairTracker = new RepairTrackerAPI();
    private int owner;
    private boolean flagship;

    public RepairTrackerAPI getRepairTracker() {
        return repairTracker;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public boolean isFlagship() {
        return flagship;
    }

    public void setFlagship(boolean flagship) {
        this.flagship = flagship;
    }
}
