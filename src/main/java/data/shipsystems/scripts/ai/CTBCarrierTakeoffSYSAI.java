/*
 * Decides whether to fire the carrier takeoff ship system, using fighter counts from a
 * CTBCarrierManager weapon effect plugin. init must run first: it finds that plugin on the ship's
 * weapons and stores the engine, system and ship, and advance does nothing while the engine is
 * null. While the system is active, it is shut off as soon as no fighters are waiting for takeoff.
 * While inactive and off cooldown, checks run at most about once a second. They launch when the
 * carrier is fully loaded and an enemy is near, or when the manager reports Ready and the fighter
 * counts or enemy distance call for it.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.impl.CTBCarrierManager;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBCarrierTakeoffSYSAI implements ShipSystemAIScript {


    /**
     * Effect plugin of the first weapon whose id contains "ctb_carriermanager"; it stays null if
     * the ship has no such weapon.
     */
    private CTBCarrierManager tower = null;

    private ShipSystemAPI system;
    private CombatEngineAPI engine;
    private ShipwideAIFlags flags;
    private ShipAPI ship;
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if(engine==null){return;}      
        if(engine.isPaused()){return;}
        if(system.getCooldownRemaining()>0f){return;}
        // The timer only grows while the system is off cooldown, and each inactive branch resets
        // it once it passes 1 second, which throttles the checks below.
        timer+=amount;
        if(system.isActive()){
            if(tower.getWaitingForTakeoffNum()==0){
                system.deactivate();
            }
        }else{

            if(tower.isFullLoaded()){
                if(timer>1f){
                    timer=0f;
                    // Fully loaded carriers launch whenever the nearest enemy is closer than 12000
                    // units.
                    if(AIUtils.getNearestEnemy(ship)!=null && MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship))<12000f){
                        ship.useSystem();
                    }
            }
            }else{
                if(tower.Ready()){
                    if(timer>1f){
                    timer=0f;
                    if(AIUtils.getNearestEnemy(ship)!=null){
                        if(MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship))<12000f && MathUtils.getDistance(ship, AIUtils.getNearestEnemy(ship))>2500f){
                            if(tower.getCurrFighterNum()>0){
                                // When every current fighter is waiting, launch only if the
                                // waiting count tops 60% of the maximum: with 6 current, 6 waiting
                                // and a max of 8, 6 > 4.8 fires. Otherwise launch when launched
                                // fighters (current minus waiting) outnumber waiting ones: 6
                                // current and 2 waiting gives 4 > 2.
                                if(tower.getCurrFighterNum()-tower.getWaitingForTakeoffNum()==0){
                                if(tower.getWaitingForTakeoffNum()> tower.getMaxFighterNum()*0.6){
                                    ship.useSystem();
                                }
                            }else{
                                if(tower.getCurrFighterNum()-tower.getWaitingForTakeoffNum()> tower.getWaitingForTakeoffNum()){
                                    ship.useSystem();
                                }
                            }
                            }
                        
                        }else{
                            // Reached when the nearest enemy is 2500 units or closer, or 12000 or
                            // farther; the system is then used without looking at fighter counts.
                            ship.useSystem();
                        }
                    }
                }
            }
                
            }
        }
    }
float timer=0;
    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        // Stops at the first matching weapon, so only one manager is ever bound.
        for(WeaponAPI weap : ship.getAllWeapons()){
            if(weap!=null && weap.getId().contains("ctb_carriermanager")){
                tower = (CTBCarrierManager) weap.getEffectPlugin();
                break;
            }
        }
        this.engine=engine;
        this.system=system;
        this.ship=ship;
        this.flags=flags;
    }
}
