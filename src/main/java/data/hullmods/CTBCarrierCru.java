/*
 * When the variant has no fighter wings, swaps in a red sprite kept at the old center and doubles
 * flux dissipation and capacity; the custom-data light flag is stored false in that case and true
 * otherwise.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBCarrierCru extends BaseHullMod {

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		if (ship.getVariant().getWings().isEmpty()) {
			// The center is read before the sprite swap and written back after it, so the new
			// sprite keeps the old pivot.
			float x = ship.getSpriteAPI().getCenterX(), y = ship.getSpriteAPI().getCenterY();
			ship.setSprite("CTB_Ship", "ctb_tundrawalker_red");
			ship.getSpriteAPI().setCenter(x, y);
			ship.getMutableStats().getFluxDissipation().modifyMult(id, 2f);
			ship.getMutableStats().getFluxCapacity().modifyMult(id, 2f);
			ship.setCustomData("CTB_CTBFluxRadiatorLightEffect_KEY", false);
		} else {
			ship.setCustomData("CTB_CTBFluxRadiatorLightEffect_KEY", true);
		}
	}

	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		if (index == 0)
			return "100%";
		return null;
	}
}
