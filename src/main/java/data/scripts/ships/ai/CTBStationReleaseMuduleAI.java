/*
 * A listener on a station module that detaches it from its station once an enemy comes close. It
 * registers as a ship filter with CTBCombatEntityChecker and receives ships through the
 * four-argument advance. That advance latches enemyNearBy when a non-fighter, non-drone ship of
 * another owner is within the hull's AWAKE distance. The listener advance then detaches the module
 * once and hands it to childScript, which drives it clear of the station.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CTBStationReleaseMuduleAI implements AdvanceableListener,CTBCombatEntityChecker.CTBShipFilter {
    private final ShipAPI ship;
    boolean done=false;

    public CTBStationReleaseMuduleAI(ShipAPI ship) {
        this.ship = ship;
        // The filter is registered at construction, so scanning begins before the listener is ever
        // advanced.
        CTBCombatEntityChecker.getInstance().addShipFilter(this);
        ship.setCustomData("AGC_doNotReplaceShipAI",true);
    }

    private static final Map<String, Float> AWAKE = new HashMap<>();
    boolean enemyNearBy=false;

    @Override
    public void advance(float amount) {
        final CombatEngineAPI engine = Global.getCombatEngine();

        if (engine == null || engine.isPaused()) {
            return;
        }
        // done makes the detachment happen only once. shouldRemove then reports true to the filter
        // side.
        if(!done&&enemyNearBy) {
            done=true;
            shouldRemove=true;
            // The parent station is read here, before setParentStation(null) clears it, so
            // childScript still knows which station to clear.
            ship.addListener(new childScript(ship,ship.getParentStation()));
            ship.setParentStation(null);
            ship.setStationSlot(null);
            ship.setStation(false);
        }
    }
    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
        // Scanning stops after the first hit or after removal, so enemyNearBy is set at most once.
        if(shouldRemove||enemyNearBy){
            return;
        }
        if(ship.getOwner()==this.ship.getOwner()){
            return;
        }
        if(ship.isFighter()||ship.isDrone()){
            return;
        }
        // The trigger distance comes from AWAKE by base hull id; both listed ids use 2000.
        if(CjyToolClass.getDistance(ship,this.ship,false)<AWAKE.get(this.ship.getHullSpec().getBaseHullId())){
            enemyNearBy=true;
        }
    }
    private boolean shouldRemove = false;

    static {
        AWAKE.put("ctb_bexhed2_auto_e", 2000f);
        AWAKE.put("ctb_bexhed2_auto", 2000f);
    }

    /**
     * Reports true once the module has detached, meaning it no longer needs filtering.
     */
    @Override
    public boolean shouldRemove(float amount) {
        return shouldRemove;
    }
    @Override
    public void Remove(){}


    /**
     * Pushes a freshly detached module away from its station. While it is within twice the
     * station's collision radius, each frame forces forward thrust and blocks turning, strafing
     * and backward or braking commands. Once outside that radius, it switches back from the
     * FIGHTER to the SHIP collision class and removes itself.
     */
    private static class childScript implements AdvanceableListener{
        final ShipAPI ship;
        final ShipAPI station;
        public childScript(ShipAPI ship, ShipAPI station){
            this.ship=ship;
            this.station=station;
            ship.setCollisionClass(CollisionClass.FIGHTER);
        }
        boolean done=false;
        @Override
        public void advance(float amount){
            if(!done){
                if(CjyToolClass.getDistance(ship,station,true)<station.getCollisionRadius()*2f) {
                    ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
                    ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
                    ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
                    ship.blockCommandForOneFrame(ShipCommand.TURN_LEFT);
                    ship.blockCommandForOneFrame(ShipCommand.TURN_RIGHT);
                    ship.blockCommandForOneFrame(ShipCommand.STRAFE_LEFT);
                    ship.blockCommandForOneFrame(ShipCommand.STRAFE_RIGHT);
                } else {
                    done=true;
                    ship.setCollisionClass(CollisionClass.SHIP);
                    ship.removeListener(this);
                }
            }
        }
    }
}
