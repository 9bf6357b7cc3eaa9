/*
 * Holds a fighter at a fixed offset on its parent ship and then slides it off along the parent's
 * forward axis. The slide starts once a 1.5 s delay runs out, and that delay only counts down
 * while the parent turns slowly. During the slide, acceleration and speed ramp up from zero and
 * the parent's turning is blocked. Once the fighter clears both collision radii it gets real
 * velocity, and about half a second later control returns to the default AI. Weapons are held
 * every frame, and setParent must be called before advance, otherwise the ship reverts at once.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

//脱离机库起飞的AI。
public class CTBNightSparrowTakeOffAI implements ShipAIPlugin  {
    final ShipAPI ship;
    /**
     * Ship the fighter launches from; without it advance hands control back immediately.
     */
    ShipAPI parent=null;
    Vector2f offset=null;
    boolean takeoff=false;
    /**
     * Timer after release, growing from 0.5 by frame time; control returns when it reaches 1.
     */
    float scale=0.5f;
    /**
     * FIGHTER collision while attached; SHIP is restored when control goes back.
     */
    public CTBNightSparrowTakeOffAI(ShipAPI ship) {
        this.ship = ship;
        ship.setCollisionClass(CollisionClass.FIGHTER);
        ship.setCustomData("AGC_doNotReplaceShipAI", true);
    }

    /**
     * Rotates the offset by the entity's facing and adds its location; with facing 90, offset
     * (10,0) becomes (0,10) plus the location.
     */
    public static Vector2f OffSetToLocation(CombatEntityAPI entity, Vector2f offset) {//根据在实体的移动方向和角度，将偏移转为坐标。
        Vector2f loc = new Vector2f(offset);
        VectorUtils.rotate(loc, entity.getFacing(), loc);
        Vector2f.add(loc, entity.getLocation(), loc);
        return loc;
    }

    /**
     * Inverse of OffSetToLocation; local x points along the entity's facing.
     */
    public static Vector2f LocationToOffSet(CombatEntityAPI entity, Vector2f loc) {//根据在实体的移动方向和角度，将坐标转为在该实体上的偏移。
        Vector2f offset = new Vector2f(loc);
        Vector2f.sub(offset, entity.getLocation(), offset);
        VectorUtils.rotate(offset, -entity.getFacing(), offset);
        return offset;
    }
    public void setParent(ShipAPI parent){
        this.parent=parent;
        this.offset=LocationToOffSet(parent,ship.getLocation());
    }
    @Override
    public void setDoNotFireDelay(float amount) {

    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    /**
     * Seconds to wait before sliding; the countdown pauses while the parent turns faster than 5
     * degrees per second.
     */
    float takeoffDelay=1.5f;
    /**
     * Slide speed and slide acceleration, both ramping up from 0.
     */
    float fakeSpeed=0f;
    float acc=0f;
    @Override
    public void advance(float amount) {
        // Weapons are held on every frame of the take-off, both before and after release.
        for (WeaponAPI weapon:ship.getAllWeapons()){
            weapon.setForceNoFireOneFrame(true);
        }
        if(!takeoff){
            if(parent==null){
                ship.resetDefaultAI();
                ship.setCollisionClass(CollisionClass.SHIP);
                return;
            }
            // Pinned to the parent's position, facing and velocity, with the position rebuilt from
            // the offset.
            Vector2f location = OffSetToLocation(parent, offset);
            ship.getLocation().set(location);
            ship.setFacing(parent.getFacing());
            ship.getVelocity().set(parent.getVelocity());
            if(takeoffDelay>0f){
                if(Math.abs(parent.getAngularVelocity())>5f){
                    return;
                }
                takeoffDelay-=amount;
                return;
            }
            // The parent's turning is blocked during the slide, since each frame's position is
            // rebuilt from the parent's facing.
            parent.blockCommandForOneFrame(ShipCommand.TURN_RIGHT);
            parent.blockCommandForOneFrame(ShipCommand.TURN_LEFT);
            ship.giveCommand(ShipCommand.ACCELERATE,location,0);

            // acc grows by acceleration·dt each frame up to half the acceleration; speed grows by
            // acc·dt up to max speed, and offset x grows by speed·dt.
            acc=Math.min(ship.getAcceleration()*0.5f,acc+ship.getAcceleration()*amount);
            float maxSpeed = ship.getMaxSpeed();
            fakeSpeed=Math.min(acc*amount+fakeSpeed,maxSpeed);
            float x = offset.getX();
            x+= fakeSpeed*amount;
            offset.setX(x);
            // Released once x passes both collision radii: velocity becomes the slide speed along
            // the facing plus the parent's velocity.
            if(x>parent.getCollisionRadius()+ship.getCollisionRadius()){
                Vector2f vel=new Vector2f(fakeSpeed,0);
                Vector2f v2 = parent.getVelocity();
                vel= VectorUtils.rotate(vel, ship.getFacing());
                ship.getVelocity().set(vel.x+v2.x,vel.y+v2.y);
                takeoff=true;
            }

        }else{
            ship.giveCommand(ShipCommand.ACCELERATE,ship.getLocation(),0);
            scale=Math.min(1f,scale+amount);
            // Hand-back: default AI, SHIP collision, and the CTBTakeOff custom-data flag.
            if(scale==1f){
                ship.resetDefaultAI();
                ship.setCollisionClass(CollisionClass.SHIP);
                ship.setCustomData("CTBTakeOff",true);
            }
        }
    }

    @Override
    public boolean needsRefit() {
        return false;
    }
    ShipwideAIFlags flag=new ShipwideAIFlags();
    @Override
    public ShipwideAIFlags getAIFlags() {
        return flag;
    }

    @Override
    public void cancelCurrentManeuver() {

    }
    ShipAIConfig config = new ShipAIConfig();
    @Override
    public ShipAIConfig getConfig() {
        return config;
    }
}
