/*
 * Handles a "ctb_combine_roc" rocket launcher built on CTBBaseCombineWeaponEveryFrameEffect. On
 * its first unpaused frame it registers the weapon with the ship's CTBWeaponAmmoSelectListener,
 * asking for one to be created, before any alive check. Later frames set reload and launch values
 * from the weapon and slot size and advance the charge through the base ReloadCheck. Salvos are
 * fired by the base ShootIfCanShoot only while the weapon itself is firing and cooling down, with
 * no target scan.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBWeaponAmmoSelectListener;

public class CTBCombineRocEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    private boolean init_ = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }

        if (!init_) {
            init_ = true;

            CTBWeaponAmmoSelectListener listener
                    = CTBWeaponAmmoSelectListener.getInstance(weapon.getShip(), true);

            if (listener != null) {
                listener.register(weapon);
            }
        }

        if (weapon.getShip().isAlive() == false || weapon.getShip() == null) {
            return;
        }
        float ChargeDown = 6.0f;
        float FullReloadTime = 40.0f;
        int MaxAmmo = 40;
        int burstsize = 2;
        float burstdelay = 0.12f;
        float angle_launch = 80.0f;
        float dis_launch = 12.0f;
        float angle_proj = 1.0f + (float) Math.random() * 3.0f;
        String weaponid = "ctb_combine_roc";
        String soundid = "annihilator_fire";

        // A large weapon gets 80 ammo, burst 4 and a reload of 80; a large slot halves that to 40,
        // and a medium weapon in a large slot gets 20.
        if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {

            angle_launch = 90.0f;
            dis_launch = 15.0f;
            MaxAmmo *= 2;
            burstsize *= 2;

            FullReloadTime *= 2.0f;

            if (weapon.getSlot().isHardpoint()) {
                dis_launch = 12.0f;
            }
        } else {
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 10.0f;
            }
        }

        if (weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            FullReloadTime *= 0.5f;
        }

        super.ReloadCheck(amount, FullReloadTime, MaxAmmo, burstsize, ChargeDown);

        // A positive cooldown while firing means the weapon has just fired, so salvos follow its
        // own fire cycle.
        if (weapon.isFiring()) {
            if (weapon.getCooldownRemaining() > 0) {
                super.ShootIfCanShoot(amount, engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid, true);
            }
        }
    }

}
