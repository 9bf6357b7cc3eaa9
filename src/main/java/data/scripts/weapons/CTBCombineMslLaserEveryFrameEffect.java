/*
 * Each frame it reads the barrel sprite's centre once, then offsets it by the base class's charge
 * value. It sets reload values from the weapon and slot size and advances the charge through the
 * base ReloadCheck. When ready and firing or autofiring, it checks the shared targeting data in
 * CTBCombatDataPlugin about once a second. It accepts a point owned by the weapon's own side that
 * lies within 15 degrees of the weapon's current aim and within 2000 units. The final false passed
 * to ShootIfCanShoot is where this differs from the hydra launcher.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Launcher for "ctb_lgmissile_normal", the laser-guided missile's normal round. Its barrel
 * sprite slides back as it charges, and it fires only at targeting-data points in front of it.
 */
public class CTBCombineMslLaserEveryFrameEffect extends CTBBaseCombineWeaponEveryFrameEffect {

    private float timer = 0f;
    boolean shoot = false;
    /**
     * 9999 is a marker for "centre not read yet", so the sprite's original centre is stored on the
     * first frame that has a barrel sprite.
     */
    float msloc2 = 9999;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }
        if (weapon.getShip().isAlive() == false || weapon.getShip() == null) {
            return;
        }

        if (weapon.getBarrelSpriteAPI() != null) {
            if (msloc2 == 9999) {
                msloc2 = weapon.getBarrelSpriteAPI().getCenterY();
            }

            if (maxammo_ > 0 && chargedown_ > 0) {
                // The offset is -20 * min(1, chargedown_) from the stored centre. A charge value
                // of 0.5 moves it 10 units, and 1 or more moves it the full 20. It is left alone
                // while the base maxammo_ or chargedown_ is zero.
                weapon.getBarrelSpriteAPI().setCenterY((-20.0f * Math.min(1.0f, chargedown_)) + msloc2);
            }

        }

        float ChargeDown = 5.0f;
        float FullReloadTime = 10.0f;
        int MaxAmmo = 3;
        int burstsize = 1;
        float burstdelay = 0.25f;
        float angle_launch = 10.0f;
        float dis_launch = 25.0f;
        float angle_proj = 0.0f;
        String weaponid = "ctb_lgmissile_normal";
        String soundid = "harpoon_fire";

        // A large weapon gets 6 ammo, ChargeDown 4, a reload of 20 and its own launch offset, with
        // a further change for hardpoints. A large slot doubles ammo again, so a large weapon
        // holds 12 and a medium one 6.
        if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {
            angle_launch = 42.0f;
            dis_launch = 23.0f;
            MaxAmmo *= 2;
            burstsize *= 1;
            ChargeDown *= 0.8f;
            FullReloadTime *= 2.0f;
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 37.0f;
                dis_launch = 18.0f;
            }
        } else {
            if (weapon.getSlot().isHardpoint()) {
                angle_launch = 10.0f;
            }
        }

        if (weapon.getSlot().getSlotSize() == WeaponAPI.WeaponSize.LARGE) {
            MaxAmmo *= 2;
        }

        super.ReloadCheck(amount, FullReloadTime, MaxAmmo, burstsize, ChargeDown);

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
        if (shoot) {
            if (!isReady()) {
                shoot = false;
                return;
            }
            super.ShootIfCanShoot(amount, engine, weapon, burstdelay, angle_launch, dis_launch, angle_proj, weaponid, soundid, false);
        }
    }

    private boolean needFire(WeaponAPI weapon) {

        float ScaningAngle = 15.0f;
        float range = 2000.0f;
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Set<String> targetList = dataplugin.getTargetingData().keySet();

        if (!targetList.isEmpty()) {
            for (String k : targetList) {
                if (k == null) {
                    continue;
                }
                Vector2f loc_ = dataplugin.getTargetingData().get(k).getLocation();
                int owner = dataplugin.getTargetingData().get(k).getOwner();
                // Only points whose owner matches the ship's owner are used, so the side's own
                // marked targets steer firing.
                if (loc_ != null && owner == weapon.getShip().getOwner()) {
                    // The bearing difference is wrapped into -180..180. For example, a point at
                    // 350 degrees with aim at 10 degrees gives 340, then -20, which is outside the
                    // 15-degree cone.
                    float target_angle = VectorUtils.getAngle(weapon.getLocation(), loc_) - weapon.getCurrAngle();
                    if (target_angle > 180) {
                        target_angle -= 360;
                    } else if (target_angle < -180) {
                        target_angle += 360;
                    }
                    if (target_angle < ScaningAngle && target_angle > -ScaningAngle) {
                        // The distance is compared squared against 2000 * 2000 = 4,000,000.
                        if (CjyToolClass.getDistanceSquared(weapon.getLocation(), loc_) < range * range) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
