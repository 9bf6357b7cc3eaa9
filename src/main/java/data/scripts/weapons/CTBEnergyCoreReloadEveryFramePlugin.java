/*
 * Gives an energy-fed weapon a private energy buffer that regenerates ammo one round at a time,
 * paying each round's cost from the buffer. The ship's energy core script refills the buffer
 * through EnergyCharge and uses getEnergyReq and isFullyCharged to decide how much to send. Static
 * tables keyed by weapon id hold the cost per round, the reload speed and the charge cap per
 * second. Any weapon id used with this plugin must appear in all three tables, because the lookups
 * are unboxed directly. On the first frame the buffer is sized to cost times max ammo and starts
 * full.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBEnergyChargeSys;

import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCoreReloadEveryFramePlugin implements CTBEnergyChargeSys, EveryFrameWeaponEffectPlugin {
	private float energystorage = 100;
	private float energymaxstorage = 100;
	private WeaponAPI thisweapon = null;
	private float reloading = 0f;

	public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
		CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
		return dataplugin.getEnergyCoreScript(ship, creatnew);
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

		if (thisweapon == null) {
			thisweapon = weapon;
			// For example, ctb_chargesys_gun_small with 10 max rounds gets a 700-energy buffer.
			energymaxstorage = costmap.get(weapon.getId()) * weapon.getMaxAmmo();
			energystorage = energymaxstorage;
			getEnergyCoreScript(weapon.getShip(), true).addWeapon(this);
		}

		// Reload time only builds up while a round is missing and the buffer can pay for it.
		if (weapon.getMaxAmmo() > weapon.getAmmo()) {
			if (energystorage >= costmap.get(weapon.getId())) {
				if (weapon.getMaxAmmo() > weapon.getAmmo()) {
					reloading += amount;
					float i =1;
					// Ships without the CTBCorePowerLimit hullmod reload 1.5 times faster.
					if(!weapon.getShip().getVariant().hasHullMod("CTBCorePowerLimit")){
						i=1.5f;
					}
					// For example, gun_small at rate 8 with the 1.5 bonus reaches 1 after about
					// 0.083 s. Resetting to zero drops the leftover time, so at most one round is
					// added per frame.
					float reloading_ = reloading * reloadrate.get(weapon.getId())*i;
					if (reloading_ >= 1) {
						reloading = 0f;
						weapon.setAmmo(weapon.getAmmo() + 1);
						energystorage -= costmap.get(weapon.getId());
					}
				}
			}
		} 

	}

	@Override
	public void advance(float amount) {

	}

	@Override
	public void EnergyCharge(float charge) {
		// Any charge above capacity is discarded.
		energystorage += charge;
		energystorage = Math.min(energymaxstorage, energystorage);
	}

	@Override
	public float getEnergyReq(float amount) {
		// Asks for the energy still needed for the missing rounds, capped by one frame's charge
		// rate. For example, 3 missing gun_small rounds with 100 stored need 110, but at 0.1 s the
		// cap is 20.
		int req = thisweapon.getMaxAmmo() - thisweapon.getAmmo();
		float need = Math.min(req * costmap.get(thisweapon.getId()) - energystorage,
				amount * chargerate.get(thisweapon.getId()));
		return Math.max(need, 0f);
	}

	@Override
	public boolean isFullyCharged() {
		// True once the stored energy covers every missing round.
		float need = (thisweapon.getMaxAmmo() - thisweapon.getAmmo()) * costmap.get(thisweapon.getId()) - energystorage;
		if (need < 0)
			need = 0;
		return Math.max(need, 0f) == 0f;
	}

	/**
	 * Per-weapon-id tables of energy per round, reload speed, and maximum charge accepted per
	 * second.
	 */
	private static final Map<String, Float> costmap = new HashMap<>();
	private static final Map<String, Float> reloadrate = new HashMap<>();
	private static final Map<String, Float> chargerate = new HashMap<>();

	static {

		costmap.put("ctb_chargesys_gun_small", 70f);
		reloadrate.put("ctb_chargesys_gun_small", 8f);
		chargerate.put("ctb_chargesys_gun_small", 200f);

		costmap.put("ctb_chargesys_gun_small_dual", 70f);
		reloadrate.put("ctb_chargesys_gun_small_dual", 12f);
		chargerate.put("ctb_chargesys_gun_small_dual", 300f);

		costmap.put("ctb_chargesys_gun_AA", 10f);
		reloadrate.put("ctb_chargesys_gun_AA", 5f);
		chargerate.put("ctb_chargesys_gun_AA", 125f);

		costmap.put("ctb_chargesys_gun_AA2", 10f);
		reloadrate.put("ctb_chargesys_gun_AA2", 10f);
		chargerate.put("ctb_chargesys_gun_AA2", 200f);

		costmap.put("ctb_chargesys_gun_large", 1000f);
		reloadrate.put("ctb_chargesys_gun_large", 0.4f);
		chargerate.put("ctb_chargesys_gun_large", 200f);

		costmap.put("ctb_chargesys_gun_large2", 1000f);
		reloadrate.put("ctb_chargesys_gun_large2", 0.4f);
		chargerate.put("ctb_chargesys_gun_large2", 200f);


		costmap.put("ctb_chargesys_kineticblaster", 700f);
		reloadrate.put("ctb_chargesys_kineticblaster", 0.8f);
		chargerate.put("ctb_chargesys_kineticblaster", 600f);

	}

	@Override
	public boolean isOverload() {
		return false;
	}

	@Override
	public void Toogle(boolean isActive) {

	}
}
