/*
 * Splits a weapon's ammo into a small loaded magazine, capped at one reload's size, and a hidden
 * reserve held in ammoRemaining, and refills the magazine from that reserve. advance skips paused
 * frames and dead ships, then calls advanceAmmoReloader. That method runs the subclass init once,
 * pushes any ammo above the cap into the reserve, and stops the game's ammo regeneration while the
 * reserve is zero. In empty-to-reload mode a refill only starts once the magazine is empty;
 * otherwise each regenerated round is charged to the reserve. addAmmo tops up the reserve from
 * outside.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.hullmods.CTBAmmoBoxHullMod;

public abstract class CTBEmptyToReloadSystemEveryFrameEffectV2 implements EveryFrameWeaponEffectPlugin {
	boolean reloading = false;
	int ammoRemaining = 0;
	boolean init = false;
	int ammo_max = 0;
	int trueMaxAmmo = 0;
	boolean emptyToReload = true;
	private float APS = 0;
	int lastFrameAmmo = -1;

	/**
	 * Until initBasic has recorded the real maximum, the current ammo count stands in for it.
	 */
	public int getTrueMaxAmmo(WeaponAPI weapon) {
		if (trueMaxAmmo == 0) {
			return weapon.getAmmo();
		}
		return trueMaxAmmo;
	}

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (engine == null) {
			return;
		}
		if (engine.isPaused()) {
			return;
		}
		if (weapon.getShip() == null || !weapon.getShip().isAlive()) {
			return;
		}

		advanceAmmoReloader(amount, engine, weapon, true);
	}

	/**
	 * For example, a max of 30 with a reload size of 5 leaves a 5-round magazine, and on the next
	 * frame any loaded ammo above 5 moves into the reserve.
	 */
	public void initBasic(WeaponAPI weapon) {
		trueMaxAmmo = weapon.getMaxAmmo();
		ammo_max = (int) weapon.getAmmoTracker().getReloadSize();
		weapon.setMaxAmmo(ammo_max);
	}

	public abstract void init(WeaponAPI weapon);

	public void advanceAmmoReloader(float amount, CombatEngineAPI engine, WeaponAPI weapon, boolean allowedReload) {

		if (!CTBAmmoBoxHullMod.Weapons_No_Ammo_Storage.contains(weapon.getId())
				&& !weapon.getSpec().hasTag("ctb_icewalker_no_storage")) {
			
			if (!init) {
				init = true;
				init(weapon);
			}
			

			if (weapon.getAmmo() > ammo_max) {
				ammoRemaining += (weapon.getAmmo() - ammo_max);
				weapon.setAmmo(ammo_max);
			}
			
			if(ammoRemaining == 0) {
				// The saved rate doubles as a flag, so it is stored only once and restored once
				// the reserve refills.
				if(APS == 0) {
					APS = weapon.getAmmoTracker().getAmmoPerSecond();
					weapon.getAmmoTracker().setReloadProgress(0f);
					weapon.getAmmoTracker().setAmmoPerSecond(0);
				}
				return;
			}
			if(APS > 0) {
				weapon.getAmmoTracker().setAmmoPerSecond(APS);
				APS = 0;
			}

			if (emptyToReload) {
				// When the game finishes a refill, a full magazine is taken from the reserve; a
				// short reserve sets ammo to whatever is left.
				if (reloading && weapon.getAmmo() != 0) {
					reloading = false;

					if (ammoRemaining >= ammo_max) {
						ammoRemaining -= ammo_max;
					} else {
						weapon.setAmmo(ammoRemaining);
						ammoRemaining = 0;
					}
				}
				if (!reloading) {
					if (weapon.getAmmo() == 0) {
						reloading = true;
					}
				}
			} else {
				if (lastFrameAmmo < 0) {
					lastFrameAmmo = weapon.getAmmo();
				}
				if (weapon.getAmmo() > lastFrameAmmo) {
					// A rise in ammo counts as regeneration only if reload progress has just
					// wrapped, within three frames' time.
					if (weapon.getAmmoTracker().getReloadProgress() < (amount * 3)) {
						int add = weapon.getAmmo() - lastFrameAmmo;
						if (ammoRemaining >= add) {
							ammoRemaining -= add;
						} else {
							// For example, with 3 loaded, 2 regenerated and 1 in reserve, ammo
							// becomes 4.
							weapon.setAmmo(ammoRemaining + lastFrameAmmo);
							ammoRemaining = 0;
						}
					}
				}
				lastFrameAmmo = weapon.getAmmo();
			}
		}

		// Holding progress at zero keeps a partly full magazine from topping up, and also blocks
		// reloading when the caller disallows it.
		if ((emptyToReload && weapon.getAmmo() != 0) || !allowedReload) {
			weapon.getAmmoTracker().setReloadProgress(0f);
		}
	}

	public void addAmmo(int num) {
		ammoRemaining += num;
	}

}
