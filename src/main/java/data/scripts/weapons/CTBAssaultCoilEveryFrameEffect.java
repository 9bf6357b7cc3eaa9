/*
 * Each frame, adds 20 charge per second to this weapon's entry in the shared charge store kept by
 * CTBTeslaCoilWeaponEveryFrameEffect, passing chargemax 200. Once per second it may fire one
 * projectile and spend one ammo, unless the ship is held, phased, overloaded or venting, the
 * weapon is disabled or out of ammo, its group isn't autofiring, or a fortress-shield system is
 * active.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lazywizard.lazylib.MathUtils;

public class CTBAssaultCoilEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    float timer = 0f;
    private final float chargemax = 200;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine.isPaused()) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        if (ship.getOriginalOwner() == -1 || ship.isHulk() || !ship.isAlive()) {
            return;
        }

        String id = ship.getId()+weapon.getSlot().getId();

        CTBTeslaCoilWeaponEveryFrameEffect.addChargeFloat(ship,weapon,20f*amount,chargemax,false);
        float chargeamount = CTBTeslaCoilWeaponEveryFrameEffect.getChargeFloat(ship,weapon);

        timer +=amount;

        // fire checks run once per second
        if(timer<1)return;
        timer=0;

        if (weapon.getAmmo() == 0 || ship.isHoldFire() ||ship.isPhased()||
                ship.getFluxTracker().isOverloadedOrVenting()||weapon.isDisabled()||!weapon.getShip().getWeaponGroupFor(weapon).isAutofiring()) {
            return;
        }

        if(ship.getSystem()!=null && ship.getSystem().getId().contains("fortressshield") && ship.getSystem().isActive())return;

        // higher charge gives a higher chance to fire
        if(MathUtils.getRandomNumberInRange(0.1f,1f)<chargeamount/chargemax){

            // Example: charge 100 gives about a 44% pass on the 0.1–1 roll, and a 90% keep after
            // that, so roughly 40% per check. A charge ratio at or below 0.1 never fires.
            if(chargeamount<chargemax && Math.random()>0.9f)return;

            weapon.setAmmo(weapon.getAmmo()-1);

            engine.spawnProjectile(ship,weapon,weapon.getId(),weapon.getLocation(),weapon.getCurrAngle(),ship.getVelocity());
        }
    }
}
