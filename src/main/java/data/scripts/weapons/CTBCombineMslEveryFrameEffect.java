/*
 * Runs the launch logic for a "ctb_combine_hydra" salvo launcher on top of
 * CTBBaseCombineWeaponEveryFrameEffect. Each frame it sets reload and launch values from the
 * weapon and slot size, then lets the base ReloadCheck advance the charge. While the weapon is
 * ready and either firing or autofiring, it checks about once a second for a hostile target in
 * range. When one is found it latches shoot, and the base ShootIfCanShoot launches until the base
 * no longer reports ready.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;

import java.util.List;

import org.apache.log4j.Logger;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCombineMslEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    private float timer = 0f;
    boolean shoot = false;
    private Logger log = Global.getLogger(CTBCombineMslEveryFrameEffect.class);

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }
        if (weapon.getShip().isAlive() == false || weapon.getShip() == null) {
            return;
        }
        // These are the medium values. A large weapon gets 80 ammo, burst 2, ChargeDown 3 and a
        // reload of 20, and a large slot halves the reload again to 10. Firing then cuts
        // ChargeDown by a further 20%, for example 3 to 2.4.
        float ChargeDown = 4.0f;
        float FullReloadTime = 40.0f;
        int MaxAmmo = 40;
        int burstsize = 1;
        float burstdelay = 0.25f;
        float angle_launch = 90.0f;
        float dis_launch = 8.0f;
        // The spread is rolled again each frame, between 1 and 4 degrees.
        float angle_proj = 1.0f + (float) Math.random() * 3.0f;
        String weaponid = "ctb_combine_hydra";
        String soundid = "harpoon_fire";

        if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {
            dis_launch = 10.0f;
            MaxAmmo *= 2;
            burstsize *= 2;
            ChargeDown *= 0.75f;
            FullReloadTime *= 0.5f;

            if (weapon.getSlot().isHardpoint()) {
            }
        } else {
            if (weapon.getSlot().isHardpoint()) {
            }
        }

        if (weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            FullReloadTime *= 0.5f;
        }

        if (weapon.isFiring()) {
            ChargeDown *= 0.8f;
        }

        super.ReloadCheck(amount, FullReloadTime, MaxAmmo, burstsize, ChargeDown);

        // The timer only grows while ready and fired or autofired, so the target scan runs only
        // after more than one second of such time.
        if (isReady() && !shoot) {
            boolean auto = false;
            if (weapon.getShip().getWeaponGroupFor(weapon) != null) {
                auto = weapon.getShip().getWeaponGroupFor(weapon).isAutofiring();
            }
            if (auto || weapon.isFiring()) {
                timer += amount;
                if (timer > 1.0f) {
                    timer = 0.0f;
                    if (needFire(weapon)) {
                        shoot = true;
                    }
                }
            }
        }
        // Once latched, shoot stays on across frames and is cleared only when the base stops
        // reporting ready.
        if (shoot) {
            if (!isReady()) {
                shoot = false;
                return;
            }
            super.ShootIfCanShoot(amount, engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid, true);
        }
    }

    private boolean needFire(WeaponAPI weapon) {
        // Scans every ship within 1500 units. Fighters get range 0, which skips the distance
        // check, so any valid fighter in the scan counts; other ships must have their hull edge
        // within 900.
        List<ShipAPI> targets = CombatUtils.getShipsWithinRange(weapon.getLocation(), 1500.0f);
        for (ShipAPI target : targets) {
            if (target == null) {
                continue;
            }
            float range = 0.0f;
            if (!target.isFighter()) {
                range = 900.0f;
            }
            if (isTargetValid(target, weapon, range)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTargetValid(ShipAPI target, WeaponAPI weapon, float range) {
        if (target == null || weapon.getShip().getOwner() == target.getOwner() || !Global.getCombatEngine().isEntityInPlay(target)) {
            return false;
        }
        if (target.isPhased() || !target.isAlive()) {
            return false;
        }
        if (target.getCollisionClass() == CollisionClass.NONE) {
            return false;
        }
        if (range != 0f) {
            // Takes the point where the line from the weapon to the target's centre meets the
            // target's bounds. If none is found the target is rejected.
            Vector2f tloc = CollisionUtils.getCollisionPoint(weapon.getLocation(), target.getLocation(), target);
            if (tloc == null) {
                return false;
            }
            // The comparison uses squared distances, for example 900 * 900 = 810000, so no square
            // root is needed.
            if (CjyToolClass.getDistanceSquared(weapon.getLocation(), tloc) > range * range) {
                return false;
            }
        }

        return true;
    }

}
