/*
 * Once per second, triggers the module ammo reload system on an alive ship. It does so when
 * CTBModuleAmmoReloaderSys.checkAmmoBox passes and either CjyToolClass reports the ship's ammo box
 * empty, or the ship is retreating with an enemy within 2000 units. It never triggers while the
 * system is already active or on hulls whose base id contains "ctb_icewalker2". The engine, ship
 * and system must be set by init before advance does anything.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.shipsystems.scripts.CTBModuleAmmoReloaderSys;

import org.lwjgl.util.vector.Vector2f;

public class CTBModuleAmmoReloadAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private CombatEngineAPI engine;

    private float timer= 0;

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if(engine==null){return;}
        if(engine.isPaused() || engine.isCombatOver()){return;}
        if(ship==null || !ship.isAlive()){return;}
        timer+=amount;
        if(timer>1f){
            // Subtracting rather than zeroing keeps the leftover time, so 1.02 seconds leaves 0.02
            // toward the next check.
            timer-=1;
            if(CTBModuleAmmoReloaderSys.checkAmmoBox(ship)){
            boolean enemyNear=!CjyToolClass.getNearbyEnemies(ship, 2000, ship.getLocation(), false).isEmpty();
            if((CjyToolClass.CTBAmmoBoxIsEmpty(engine,ship.getId()) || (ship.isRetreating()&& enemyNear)) && !system.isActive()){
                if(!ship.getHullSpec().getBaseHullId().contains("ctb_icewalker2")){
                    ship.useSystem();
                }
            }
            }
        }


    }

    /**
     * True only when custom data under "CTB_AmmoBox" plus the ship id holds a live ship, and some
     * weapon in a slot whose id contains "RELOAD" is below its max ammo; false if no such weapon
     * or no live box.
     */
    boolean checkAmmo(ShipAPI ship){
        if(CjyToolClass.getCustomData().get("CTB_AmmoBox"+ship.getId())!=null && ((ShipAPI)CjyToolClass.getCustomData().get("CTB_AmmoBox"+ship.getId())).isAlive()){
            for(WeaponAPI weap : ship.getAllWeapons()){
                if (weap==null || !weap.getSlot().getId().contains("RELOAD") ){continue;}
                if(weap.getAmmo()<weap.getMaxAmmo()){
                    return true;
                }
            }
            return false;
        }
        return false;


    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship=ship;
        this.engine=engine;
        this.system=system;
    }
}
