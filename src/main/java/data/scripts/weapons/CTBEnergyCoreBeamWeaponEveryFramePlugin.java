/*
 * Gives a beam weapon its own energy pool that drains while it fires and is refilled by the ship's
 * energy core script, which it joins on the first frame. The core asks getEnergyReq and
 * isFullyCharged, and pushes energy back through EnergyCharge. Once the pool is drained, the
 * weapon is kept from firing until it is back at half capacity.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.impl.CTBEnergyChargeSys;

import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCoreBeamWeaponEveryFramePlugin implements CTBEnergyChargeSys, EveryFrameWeaponEffectPlugin {

	private float energyStorage = 0f;
	private float energyMax = 100f;
	private WeaponAPI thisWeapon = null;
	private float energyPerDamage = 1;

	public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
		return CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, creatnew);
	}

	@Override
	public void advance(float amount) {
	}

	@Override
	public void EnergyCharge(float charge) {
		energyStorage = Math.min(energyMax, energyStorage + charge);
	}

	@Override
	public float getEnergyReq(float amount) {
		// Asks for the smaller of the free room and one frame's drain; for example, 200 DPS, 0.1 s
		// and a multiplier of 1.2 give 24.
		return (Math.min(energyMax - energyStorage,
				thisWeapon.getDerivedStats().getDps() * amount * energyPerDamage));
	}

	@Override
	public boolean isFullyCharged() {
		// Exact equality works because EnergyCharge clamps the pool to energyMax.
		return energyStorage == energyMax;
	}

	@Override
	public boolean isOverload() {
		return false;
	}

	@Override
	public void Toogle(boolean isActive) {

	}

	/**
	 * Energy cost per point of damage, by weapon id; ids that are not listed use 1.
	 */
	private static final Map<String, Float> energyMultiMap = new HashMap<>();

	boolean empty = false;
	boolean outOfEnergy = false;

	static {
		energyMultiMap.put("ctb_chargesys_ionbeam", 1.2f);
	}

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

		if (engine == null) {
			return;
		}
		if (engine.isPaused()) {
			return;
		}
		if(!engine.isEntityInPlay(weapon.getShip())) {
			return;
		}

		if (thisWeapon == null) {
			thisWeapon = weapon;

			if (energyMultiMap.containsKey(weapon.getId())) {
				energyPerDamage = energyMultiMap.get(weapon.getId());
			}

			// Capacity is five seconds of firing; for example, 200 DPS with a multiplier of 1.2
			// gives 1200, and the pool starts full.
			energyMax = weapon.getDerivedStats().getDps() * 5f * energyPerDamage;
			energyStorage = energyMax;
			getEnergyCoreScript(weapon.getShip(), true).addWeapon(this);
		}
		
		if (energyStorage <= 0) {
			empty = true;
		}
		// once drained, stay locked until half the capacity is back
		if (empty) {
			weapon.setForceNoFireOneFrame(true);
			if (energyStorage >= energyMax * 0.5f) {
				empty = false;
			}
		}

		if (weapon.isFiring()) {
			// Storage can drop below zero here; the lock is applied on the next frame.
			energyStorage -= (weapon.getDerivedStats().getDps() * amount * energyPerDamage);
		}

	}
}
