/*
 * Drives a glow sprite's alpha. It pauses the sprite's animation, shows frame 1 while the glow is
 * visible and frame 0 otherwise, and recolours the sprite with its original RGB and the new alpha.
 * Without an energy core script, alpha swings back and forth between 0 and 1. With one, alpha
 * eases toward a target that is zero unless the phase cloak is on. While the cloak is on, the
 * target pulses, rises with core energy, and the weapon is forced to fire. A random flicker,
 * driven by the core's low-power chance, now and then scrambles the alpha.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;

import java.awt.Color;

public class CTBEnergyCoreBreathLight implements EveryFrameWeaponEffectPlugin {

	float currentAlpha = 0;

	int R, G, B;
	boolean init = false;
	float rate = 0.1f;
	float rate2 = 0.5f;
	float breathing = 0f;

	CTBEnergyCoreScript script;

	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine == null) {
			return;
		}
		if (engine.isPaused()) {
			return;
		}
		if (weapon.getAnimation() == null) {
			return;
		}
		weapon.getAnimation().pause();
		ShipAPI ship = weapon.getShip();
		
		if(!init) {
			init = true;
			// The script is looked up only once and is never created here; a null result selects
			// the fallback swing.
			script = CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, false);
			
			Color color = weapon.getSprite().getColor();
			R = color.getRed();
			G = color.getGreen();
			B = color.getBlue();
		}

		if (!ship.isAlive()) {
			weapon.getAnimation().setFrame(0);
			return;
		}
		
		float needAlpha = 0;
		// breathing climbs from -1 to 1 and wraps, so its absolute value forms a 1→0→1 triangle
		// wave; at rate 0.1 a cycle takes 10 s.
		breathing += amount * rate * 2;
		if(breathing > 1) {
			breathing = -1;
		}
		float breath = 0;
		if(breathing >= 0) {
			breath = breathing;
		}else {
			breath = -breathing;
		}
		
		if(script == null) {
			currentAlpha += amount * rate;
			if (currentAlpha > 1) {
				currentAlpha = 1f;
				rate *= -1;
			}
			if (currentAlpha < 0) {
				currentAlpha = 0f;
				rate *= -1;
			}

			needAlpha = currentAlpha;
		}else {
			
			float minAlpha = 0;
			
			boolean shouldFire = false;
			
			if (ship.getPhaseCloak() != null && ship.getPhaseCloak().isOn()) {
				minAlpha = 0.8f;
				
				// For example, an energy level of 0.5 gives 0.9, and a breath of 0.5 halves that
				// to 0.45; the result is then clamped to between 0.2 and 1.
				minAlpha += (script.getEnergyLevel() * 0.2f);
				
				minAlpha *= breath;
				
				minAlpha = Math.min(1, minAlpha);
				
				shouldFire = true;

				minAlpha = Math.max(0.2f, minAlpha);
			}
			
			// Moves toward the target at rate2 per second and stops there without overshooting.
			if(currentAlpha < minAlpha) {
				currentAlpha += rate2 * amount;
				if(currentAlpha > minAlpha) {
					currentAlpha = minAlpha;
				}
			}else if(currentAlpha > minAlpha) {
				currentAlpha -= rate2 * amount;
				if(currentAlpha < minAlpha) {
					currentAlpha = minAlpha;
				}
			}
			
			needAlpha = getLowPowerAlpha(amount, currentAlpha, script.getLowPowerChance());
			if(shouldFire) {
				weapon.setForceFireOneFrame(true);
			}
			
		}

		// Maps alpha to 0–255; zero or below selects the dark frame.
		int alpha = (int)Math.min(255, needAlpha * 255);
		
		if (alpha > 0) {
			weapon.getAnimation().setFrame(1);
		} else {
			weapon.getAnimation().setFrame(0);
		}

		Color color = new Color(R, G, B, alpha);
		weapon.getSprite().setColor(color);
	}
	
	/**
	 * Every 0.1 s there is a chance, set by the core, to start a flicker of up to 0.05 s; during
	 * it, a random alpha between 0 and currentAlpha is returned.
	 */
	private float getLowPowerAlpha(float amount, float currentAlpha, float chance) {
		if (closeDelay > 0) {
			closeDelay -= amount;
			return (float) (Math.random() * (double)currentAlpha);
		} else {
			lowPowerInterval.advance(amount);
			if (lowPowerInterval.intervalElapsed()) {
				if (Math.random() < chance) {
					closeDelay = (float) (Math.random() * 0.05f);
				}
			}
		}
		return currentAlpha;
	}

	float closeDelay = 0;
	IntervalUtil lowPowerInterval = new IntervalUtil(0.1f,0.1f);

}
