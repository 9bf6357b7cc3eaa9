/*
 * Drives the mother-ship takeoff system from the building data kept by CTBMotherAllowTakeoffSystem
 * and from the fleet's unused deployment strength. While active, it calls useSystem if any of
 * these holds: no enemies are in range, strength is short of the cost, remaining time is positive,
 * there is no target, or the child count has reached the size number for the target's hull size.
 * While inactive, it adds up a weight from the threat, the flags and the target, and uses the
 * system only when the weight is positive.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.ShipwideAIFlags.AIFlags;

import data.shipsystems.scripts.CTBMotherAllowTakeoffSystem;

import org.lwjgl.util.vector.Vector2f;

public class CTBMotherAllowTakeoffSystemAI implements ShipSystemAIScript {


    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.system=system;
        this.ship=ship;
        this.flags=flags;
        this.engine=engine;
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        CTBMotherAllowTakeoffSystem.buildingData data=CTBMotherAllowTakeoffSystem.getData(ship);
        float r=data.getTrueRemaining();
        CombatFleetManagerAPI manager=engine.getFleetManager(ship.getOwner());
        // Unused deployment strength: a max of 200 with 180 in use gives 20.
        int freeCost=manager.getMaxStrength()-manager.getCurrStrength();
        if(system.isActive()){

            if(!ship.areAnyEnemiesInRange()|| freeCost<data.getCost()|| r>0|| target==null|| data.getChildNum()>=CTBMotherAllowTakeoffSystem.getSizeNum(target.getHullSize())){
                ship.useSystem();
            }

        }else{
            // Inactive branch exits early if strength can't cover the cost, the system is on
            // cooldown, or time remains.
            if(freeCost<data.getCost() || system.getCooldownRemaining()>0f||r>0f){return;}
            float w=0;
            if(ship.areSignificantEnemiesInRange()){
                w+=1f;
            }
            if(!ship.areAnyEnemiesInRange()){
                w-=2f;
            }
            if(flags.hasFlag(AIFlags.NEEDS_HELP)){
                w+=2f;
            }
            if(target!=null){
                // This -10 always keeps w negative, since the other positive terms in this case
                // sum to at most 4.
                if(data.getChildNum()>=CTBMotherAllowTakeoffSystem.getSizeNum(target.getHullSize())){
                   w-=10; 
                }else{
                    // Stored count is added once if it covers the target's size number and once
                    // more if the target is overloaded or venting: storage 4 against size 3,
                    // overloaded, adds 8.
                    int storage=data.getNum();
                    if(storage>=CTBMotherAllowTakeoffSystem.getSizeNum(target.getHullSize())){
                         w+=storage;
                     }
                     if(target.getFluxTracker().isOverloadedOrVenting()){
                         w+=storage;
                     } 
                } 
                   
            }
            if(flags.hasFlag(AIFlags.PURSUING)){
                w+=1f;
            }
            if(flags.hasFlag(AIFlags.DO_NOT_PURSUE)){
                w-=2f;
            }
            // With a null target w can reach at most 4, so this always blocks; for a phased,
            // fighter, drone or similar target, a large storage bonus can still outweigh it.
            if(target==null|| target.isPhased()|| target.isFighter()|| target.getCollisionClass()!=CollisionClass.SHIP|| target.isDrone()|| target.isShuttlePod()){
                w-=10;
            }
            if(w>0){
                ship.useSystem();
            }
            
        }
    }
    
}
