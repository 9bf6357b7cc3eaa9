/*
 * Hull mod for armor modules: it shrinks and weakens their explosion, cuts armor damage taken, and
 * doubles armor hardness through CTBMutableStats. While the parent station has shield_shunt, it
 * sets lower hull and armor damage-taken multipliers each frame.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.ships.CTBMutableStats;

public class CTBEnhancedArmorModule extends BaseHullMod {

	public static final float 
			RADIUS_MULT = 0.25f,
			DAMAGE_MULT = 0.1f, DAMAGE_TAKEN = 0.15f;

	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// Explosion damage ×0.1 and radius ×0.25; armor damage taken ×0.8 uses a fixed source id
		// instead of id.
		stats.getDynamic().getStat("explosion_damage_mult").modifyMult(id, DAMAGE_MULT);
		stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, RADIUS_MULT);
		stats.getArmorDamageTakenMult().modifyMult("CTBEnhancedArmorModule", 0.8f);
	}

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		CTBMutableStats stats = CTBMutableStats.getCTBMutableStats(ship);
		stats.getArmorHardnessMult().modifyMult(id,2f);//护甲硬度x2
		ship.getMutableStats().getDynamic().getStat("explosion_damage_mult").modifyMult(id, 0);//爆炸伤害降低
	}

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		if(ship.getParentStation()!=null&&ship.getParentStation().getVariant().hasHullMod("shield_shunt")){
			MutableShipStatsAPI stats = ship.getMutableStats();
			// Applied every frame under the same fixed source id, so the armor value replaces the
			// earlier 0.8 instead of stacking with it.
			stats.getHullDamageTakenMult().modifyMult("CTBEnhancedArmorModule",0.85f);
			stats.getArmorDamageTakenMult().modifyMult("CTBEnhancedArmorModule",0.65f);
		}
	}
}
