/*
 * Attaches the laser-guide range listener to the ship once, on the first frame that the ship is
 * alive, is not a hulk and has an owner other than -1.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBLGMWeaponRangeModifier;

public class CTBLGMRangeModifyListenerEveryFrameWeaponEffect implements EveryFrameWeaponEffectPlugin {
	boolean init = false;
	
	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine.isPaused()) {
			return;
		}
		
		ShipAPI ship = weapon.getShip();
		if(ship.getOriginalOwner()!=-1 && !ship.isHulk() && ship.isAlive()){		
			if(!init){
				// init is set before the check, so the attempt is not retried even when the
				// listener is skipped because one already exists or CTBNoLaserGuide is installed.
				init = true;			
				
				if(!ship.hasListenerOfClass(CTBLGMWeaponRangeModifier.class)
						&& ! ship.getVariant().hasHullMod("CTBNoLaserGuide"))
					ship.addListener(new CTBLGMWeaponRangeModifier());
				
			}
			return;
		}
	}
}
