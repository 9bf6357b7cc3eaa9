/*
 * Adds bonus damage on a fixed interval while a full-brightness beam is on a ship. Shields take
 * kinetic damage scaled by hull size; the hull takes high-explosive damage scaled by armor rating.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;

/**
 * 光束命中舰船时按间隔造成额外伤害:
 * 命中护盾时按舰船尺寸造成动能伤害,命中船体时对高装甲目标造成高爆伤害
 */
public class CTBHugeBeamOnhit implements BeamEffectPlugin{
    
    /**
     * Each plugin instance keeps its own fixed 0.1 interval.
     */
    private IntervalUtil fireInterval = new IntervalUtil(0.1f, 0.1f);
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam){
    	CombatEntityAPI target = beam.getDamageTarget();

        // Only beams at full brightness count; targets that are not ships are ignored.
        if ((target instanceof ShipAPI) && beam.getBrightness() >= 1f
        ) {

            float dur = beam.getDamage().getDpsDuration();
            // The interval is advanced by the beam's DPS duration rather than by the frame amount.
            // It elapses once the accumulated value reaches 0.1.
            fireInterval.advance(dur);
            if (fireInterval.intervalElapsed()) {
            	ShipAPI ship = (ShipAPI) target;
                // A hit counts as a shield hit when the beam's end point lies within the shield
                // arc. Failing that, CjyToolClass.isModuleShield can still classify the target as
                // a shield.
                boolean hitShield = target.getShield() != null && target.getShield().isWithinArc(beam.getTo());
                if (!hitShield){
                    hitShield = CjyToolClass.isModuleShield(ship);
                }
				if (hitShield) {
                    float dmg;
					if ((ship.getHullSize()== ShipAPI.HullSize.CAPITAL_SHIP)) {
						dmg = 25;
					} else if ((ship.getHullSize() == ShipAPI.HullSize.CRUISER)) {
						dmg = 20;
					} else if ((ship.getHullSize() == ShipAPI.HullSize.DESTROYER)) {
						dmg = 15;
					} else if ((ship.getHullSize() == ShipAPI.HullSize.FRIGATE)) {
						dmg = 10;
					} else {
						// Fighters and any other hull sizes get 1.
						dmg = 1;
					}
					engine.applyDamage(target, beam.getTo(), dmg, DamageType.KINETIC, 0, false, false, beam.getSource());

				} else {

                    float dmg;
					// The comparisons are strict: armor of exactly 2000 gives 35, and 1500 gives
					// 25. At 600 or less there is no bonus, and the method returns.
					if ((ship.getHullSpec().getArmorRating()>2000)) {
                        dmg = 40;
					} else if ((ship.getHullSpec().getArmorRating()>1600)) {
                        dmg = 35;
					} else if ((ship.getHullSpec().getArmorRating()>1200)) {
                        dmg = 25;
					} else if ((ship.getHullSpec().getArmorRating()>1000)) {
                        dmg = 20;
					} else if ((ship.getHullSpec().getArmorRating()>800)) {
                        dmg = 10;
					} else if ((ship.getHullSpec().getArmorRating()>600)) {
                        dmg = 5;
					} else {
                        return;
                    }

                    engine.applyDamage(target, beam.getTo(), dmg, DamageType.HIGH_EXPLOSIVE, 0, false, true, beam.getSource());

                }
            }
            
        }
    }
}
