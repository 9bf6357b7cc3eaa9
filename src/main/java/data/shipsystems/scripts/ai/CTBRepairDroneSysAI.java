/*
 * Manages a repair drone launcher system for the ship. While drone orders are RECALL, it checks
 * about once a second whether the ship is damaged and, if so, calls useSystem. While drones are
 * out, it calls useSystem once CTBRepairSysDroneAI reports the ship idle. The idle flag is shared
 * with CTBRepairSysDroneAI per ship: init clears it and each useSystem here clears it again. A
 * system that isn't a drone launcher is simply activated whenever it is inactive.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.ships.ai.CTBRepairSysDroneAI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CTBRepairDroneSysAI implements ShipSystemAIScript {

	private ShipSystemAPI system;
	private CombatEngineAPI engine;
	private ShipwideAIFlags flags;
	private ShipAPI ship;

	@Override
	public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
		this.engine=engine;
		this.system=system;
		this.ship=ship;
                this.flags=flags;
                CTBRepairSysDroneAI.setIdle(ship, false);
	}

	public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
		if(engine==null){return;}
		if(engine.isPaused()){return;}
                if(system instanceof DroneLauncherShipSystemAPI){
                    DroneLauncherShipSystemAPI sys=(DroneLauncherShipSystemAPI)system;
                    // Only recalled drones are checked for repair need.
                    if(sys.getDroneOrders()==DroneLauncherShipSystemAPI.DroneOrders.RECALL){
                        if(needRepair(amount)){
                            ship.useSystem();
                            CTBRepairSysDroneAI.setIdle(ship, false);
                        }
                    }else{
                        if(CTBRepairSysDroneAI.getIdle(ship)){
                            ship.useSystem();
                            CTBRepairSysDroneAI.setIdle(ship, false);
                        }

                    }
                }else if(!system.isActive()){
                    ship.useSystem();
                }
	}
        /**
         * needRepair returns false until this passes 1 second. A checking frame subtracts 1
         * instead of adding amount, so checks run roughly once per second.
         */
        float checktimer=0f;
        private boolean needRepair(float amount){
            // Ships with the "vastbulk" hull mod never ask for repair.
            if(ship.getVariant().hasHullMod("vastbulk")){return false;}
            if(checktimer<1f){
                checktimer+=amount;
            }else{
                checktimer-=1f;
                List<ShipEngineControllerAPI.ShipEngineAPI> engines= ship.getEngineController().getShipEngines(); 
                for(ShipEngineControllerAPI.ShipEngineAPI eng : engines){
                    if(eng!=null){
                        // An engine below 70% hitpoints counts as damaged, as does one disabled
                        // but not permanently.
                        if(eng.getHitpoints()<eng.getMaxHitpoints()*0.7f|| (eng.isDisabled() && !eng.isPermanentlyDisabled())){
                        return true;
                        }
                    }
                }
                List<WeaponAPI> weapons=ship.getAllWeapons();
                for(WeaponAPI weapon : weapons){
                    // Weapons tagged both "threat" and "fragment" are ignored even when disabled.
                    if(weapon!=null && weapon.getSpec().hasTag("threat") && weapon.getSpec().hasTag("fragment")){
                        continue;                   
                    }
                    if(weapon!=null && weapon.isDisabled()){
                        return true;
                    } 
                }
                ArmorGridAPI grid=ship.getArmorGrid();
                float[][] cells=grid.getGrid();
                float x=cells.length;
                // Grid size is read from the first column, so the grid must have at least one
                // column.
                float y=cells[0].length;

                for(int j=0;j<y;j++){
                    for(int i=0;i<x;i++){
                        // Any cell under half the max per-cell armor counts, but only if its
                        // location passes CjyToolClass.isPointWithinBounds for this ship with 10
                        // as the last argument.
                        if(grid.getArmorValue(i, j)<grid.getMaxArmorInCell()*0.5f && CjyToolClass.isPointWithinBounds(grid.getLocation(i, j), ship, 10f)){
                            return true;
                        }
                    }
                }               
            }
            return false;
        }

}
