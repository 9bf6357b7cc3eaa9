/*
 * Applies fixed flat stat changes before ship creation: +500 cargo, hull lowered by 2000, +2500
 * flux capacity, +100 dissipation and +4 fighter bays. getDescriptionParam exposes the first four
 * numbers to the description text.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBQueenBeeHullMod extends BaseHullMod{

	private static final int CARGO_CAPACITY = 500;
	private static final int HP_INCREASE = 2000;
	private static final int FLUX_CAP = 2500;
	private static final int FLUX_DIS = 100;
	private static final int EXTRA_BAYS = 4;
	
	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {

	}

	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		stats.getCargoMod().modifyFlat(id, CARGO_CAPACITY);
		// The hull bonus is lowered by HP_INCREASE, while description slot 1 shows the unsigned
		// number.
		stats.getHullBonus().modifyFlat(id, -HP_INCREASE);
		stats.getFluxCapacity().modifyFlat(id, FLUX_CAP);
		stats.getFluxDissipation().modifyFlat(id, FLUX_DIS);
		stats.getNumFighterBays().modifyFlat(id, EXTRA_BAYS);
	}

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Slots 0 to 3 map to cargo, hull, flux capacity and dissipation; any other index returns
        // null.
        if (index == 0) return "" + CARGO_CAPACITY;
        if (index == 1) return "" + HP_INCREASE;
        if (index == 2) return "" + FLUX_CAP;
        if (index == 3) return "" + FLUX_DIS;
        return null;
    }
}
