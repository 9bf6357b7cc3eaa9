/*
 * Makes a limited-ammo gun stand in for the ship's main weapon and then hand a cooldown back to
 * it. Each frame, advance locates the main weapon (slot ID containing "MA 001") and notifies its
 * CTBVentCoolingEveryFrameEffect through hasCover. The gun then fires itself: every frame on AI
 * ships, or in place of the main weapon when the player fires. When ammo runs out after firing,
 * the main weapon's cooldown and the effect's ready timer are each set to 3 s once.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.List;

public class CTBGunFollowerEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    
    /**
     * master stays null until the first frame with ammo. setCooldown records that this gun has
     * fired since the last handoff.
     */
    private WeaponAPI master;
    private boolean setCooldown = false;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        
        if (engine.isPaused()) {
            return;
        }
        
        // The empty-ammo check runs before the master lookup. setCooldown only becomes true after
        // a master was found, so this branch never touches a null master. Clearing the flag
        // applies the 3 s penalty just once.
        if (weapon.getAmmo() == 0) {
            
            if (setCooldown) {
                setCooldown = false;
                master.setRemainingCooldownTo(3.0f);
                CTBVentCoolingEveryFrameEffect effect = (CTBVentCoolingEveryFrameEffect) master.getEffectPlugin();
                effect.setReady(3.0f);
            }
            
            return;
        }
        
        if (master == null) {
            master = this.getMainWeapon(weapon.getShip());
            // With no main weapon, zeroing the ammo leaves the gun idle for good.
            if (master == null) {
                weapon.setAmmo(0);
                return;
            }
            CTBVentCoolingEveryFrameEffect effect = (CTBVentCoolingEveryFrameEffect) master.getEffectPlugin();
            effect.hasCover();
            
        }
        
        // On AI ships the gun fires every frame, whatever the main weapon is doing.
        if (weapon.getShip().getShipAI() != null) {
            weapon.setForceFireOneFrame(true);
            setCooldown = true;
            return;
        }
        
        // player-controlled ship
        if (master.isFiring()) {
            // For the player, the main weapon's shot is cancelled and this gun fires instead, so
            // this gun's ammo is spent first.
            master.stopFiring();
            setCooldown = true;
            weapon.setForceFireOneFrame(true);
            return;
            
        }
        
    }
    
    /**
     * Returns the last matching weapon in getAllWeapons order, or null if none match.
     */
    WeaponAPI getMainWeapon(ShipAPI ship) {
        WeaponAPI ret = null;
        List<WeaponAPI> weaps = ship.getAllWeapons();
        
        for (WeaponAPI weap : weaps) {
            if (weap == null) {
                continue;
            }
            if (!weap.getSlot().getId().contains("MA 001")) {
                continue;
            }
            
            ret = weap;
        }
        
        return ret;
    }
    
}
