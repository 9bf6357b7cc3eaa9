/*
 * Recasts the pod's ammo as a small magazine backed by a reserve and keeps shots close together
 * while rounds are loaded; init also attaches the range listener to the ship.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.AmmoTrackerAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBLGMWeaponRangeModifier;

public class CTBLGMPodEveryFrameEffect extends CTBEmptyToReloadSystemEveryFrameEffectV2{

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		super.advance(amount, engine, weapon);
		// In the first second after firing, with rounds still loaded, the cooldown is cut to 1 s;
		// for example, with a 3 s cooldown a remaining 3 is above 2 and becomes 1.
		if(weapon.getCooldownRemaining() >weapon.getCooldown() - 1f && weapon.getAmmo()>0)
			weapon.setRemainingCooldownTo(1f);
	}
	
	@Override
	public void init(WeaponAPI weapon){
		ShipAPI ship = weapon.getShip();
		
		// Adds the range listener once per ship, unless the CTBNoLaserGuide hull mod is installed.
		if(!ship.hasListenerOfClass(CTBLGMWeaponRangeModifier.class)
				&& ! ship.getVariant().hasHullMod("CTBNoLaserGuide"))
			ship.addListener(new CTBLGMWeaponRangeModifier());
		
		AmmoTrackerAPI tracker = weapon.getAmmoTracker();
		// Magazine size is the number of hardpoint fire offsets.
		ammo_max = weapon.getSpec().getHardpointFireOffsets().size();	
		this.trueMaxAmmo = weapon.getMaxAmmo();
		// The excess over the magazine moves to the reserve: a maximum of 24 with 4 offsets leaves
		// 4 loaded and 20 in ammoRemaining.
		if(weapon.getAmmo()>ammo_max){
			ammoRemaining = trueMaxAmmo - ammo_max;
			weapon.setAmmo(ammo_max);
		}
		weapon.setMaxAmmo(ammo_max);
		
		// the loaded magazine holds one shot per fire offset and refills as a whole
                tracker.setAmmoPerSecond(0.4f);
                tracker.setMaxAmmo(ammo_max);
                tracker.setReloadSize(ammo_max);
		
		emptyToReload = true;
	}

}
