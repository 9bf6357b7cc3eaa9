// Stand-in for the game's BaseHullMod: a hull mod that does nothing until a subclass overrides a hook.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseHullMod implements HullModEffect {
    protected HullModSpecAPI spec;

    public void init(HullModSpecAPI spec) {
        this.spec = spec;
    }

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    }

    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
    }

    public void advanceInCombat(ShipAPI ship, float amount) {
    }

    public void advanceInCampaign(FleetMemberAPI member, float amount) {
    }

    public boolean isApplicableToShip(ShipAPI ship) {
        return true;
    }

    /** Whether the refit screen offers the hull mod for the ship. */
    public boolean affectsOPCosts() {
        return false;
    }

    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return true;
    }

    public String getUnapplicableReason(ShipAPI ship) {
        return null;
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }

    /** The parameter for a ship: the one for its hull size unless a subclass says otherwise. */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        return getDescriptionParam(index, hullSize);
    }

    /** Adds to the hull mod's tooltip; nothing by default. */
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
    }

    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }

    /** Built into the hull as an S-mod on this ship's variant. */
    public boolean isSMod(MutableShipStatsAPI stats) {
        return stats != null && stats.getVariant() != null && stats.getVariant().getSMods().contains(spec.getId());
    }

    public boolean isSMod(ShipAPI ship) {
        return ship != null && isSMod(ship.getMutableStats());
    }
}
