/*
 * Hullmod that turns the variant's unused ordnance points into mobility multipliers once the ship
 * is created.
 */
package data.hullmods;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public class CTBFreeOPBoost extends BaseHullMod {
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ShipVariantAPI variant=ship.getVariant();
        PersonAPI character = ship.getCaptain();
        float freeop =0f;
        // With no captain the unused OP stays 0, so every multiplier is 1.
        if (character != null) {
            MutableCharacterStatsAPI characterStats = character.getStats();
            freeop=variant.getUnusedOP(characterStats);
        }
        // Handling gains 10% per free OP, capped at 1.5 (reached at 5 OP). Top speed gains 5% per
        // OP, capped at 1.2 (reached at 4 OP). For example, 3 OP gives 1.3 and 1.15.
        float p = Math.min(freeop * 0.1f + 1f, 1.5f);
        float p2 = Math.min(freeop * 0.05f + 1f, 1.2f);
        ship.getMutableStats().getAcceleration().modifyMult(id,p);
        ship.getMutableStats().getDeceleration().modifyMult(id,p);
        ship.getMutableStats().getMaxTurnRate().modifyMult(id,p);
        ship.getMutableStats().getTurnAcceleration().modifyMult(id,p);
        ship.getMutableStats().getMaxSpeed().modifyMult(id,p2);
    }
}
