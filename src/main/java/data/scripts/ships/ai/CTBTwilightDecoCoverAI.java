/*
 * Ship AI that runs a ship in two phases. For the first two seconds it thrusts forward and steers
 * toward the nearest living enemy, picking a new one when its target dies, becomes a hulk or
 * leaves play. It then fires its system once and takes the SHIP collision class. After that it
 * strips one hull point every half second until five or fewer remain, then applies heavy damage on
 * each later tick.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import data.libs.CjyToolClass;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBTwilightDecoCoverAI implements ShipAIPlugin{
    private final ShipwideAIFlags flags=new ShipwideAIFlags();
    ShipAPI ship;

    /**
     * Length in seconds of the steering phase; timer is measured against it.
     */
    private static final float WAIT =2f;

    float timer = 0f;
    float damageTimer = 0f;
    boolean done=false;
    boolean init=false;

    public CTBTwilightDecoCoverAI(ShipAPI ship) {
        this.ship = ship;
        ship.setCustomData("AGC_doNotReplaceShipAI",true);
    }
    ShipAPI Target=null;
    @Override
    public void advance(float amount) {
        final CombatEngineAPI engine = Global.getCombatEngine();

        if (engine == null||done) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if(!ship.isAlive()||ship==null) {
            return;
        }
        timer+=amount;
        if(timer< WAIT){
            ship.giveCommand(ShipCommand.ACCELERATE,ship,0);
            // A lost target is cleared on this frame and easyFly is skipped. A new nearest enemy
            // is picked on the next frame.
            if(Target==null){
                Target=CjyToolClass.getNearestEnemy(ship,true,null);
            } else if(!Target.isAlive()||Target.isHulk()||!engine.isEntityInPlay(Target)){
                Target=null;
            }
            if(Target!=null){
                easyFly();
            }
            return;
        }
        // init makes the system use and the collision change happen only on the first frame after
        // the wait.
        if(!init){
            ship.useSystem();
            ship.setCollisionClass(CollisionClass.SHIP);
            init=true;
        }
        damageTimer+=amount;
        // Subtracting 0.5 keeps the leftover time, so the tick stays at two per second despite
        // uneven frame lengths.
        if(damageTimer>0.5f){
            damageTimer-=0.5f;
            if(ship.getHitpoints()>5) {
                ship.setHitpoints(ship.getHitpoints()-1f);
            }else {
                // Applies 1000 high-explosive damage with no EMP, ignoring shields. For example,
                // hull 6 drops to 5 on one tick and takes this blow on the next.
                engine.applyDamage(ship,ship.getLocation(),1000f, DamageType.HIGH_EXPLOSIVE,0,true,false,null);
            }
        }
    }
    static final Vector2f ZERO = new Vector2f();

    @SuppressWarnings("UnnecessaryLocalVariable")
    void easyFly(){
        CombatEntityAPI entity=ship;
        float angularSpeed=entity.getAngularVelocity();
        float angularDistance=MathUtils.getShortestRotation(ship.getFacing(),VectorUtils.getAngle(ship.getLocation(),Target.getLocation()));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed= ship.getMaxSpeed();
        Vector2f calculationVelocity=new Vector2f(ship.getVelocity());
        // Builds the velocity used for drift checks. Below 25% of max speed it is replaced by half
        // max speed along the facing; between 25% and 50% it keeps its direction but is scaled to
        // half max speed. For example, with max 200, a speed of 80 becomes length 100.
        if(calculationVelocity.length()<=Maxspeed*0.5f){
            if(calculationVelocity.length()<=Maxspeed*0.25f){
                calculationVelocity.set(Maxspeed*0.5f,0);
                VectorUtils.rotate(calculationVelocity,ship.getFacing(),calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed*0.5f/calculationVelocity.length());
            }
        }
        if(absDAng>angularSpeed*angularSpeed/ship.getTurnAcceleration()){
            ship.giveCommand(angularDistance<0?ShipCommand.TURN_RIGHT:ShipCommand.TURN_LEFT,Target.getLocation(),1);
        } else {
            ship.giveCommand(angularSpeed>0?ShipCommand.TURN_RIGHT:ShipCommand.TURN_LEFT,Target.getLocation(),1);
            float MFlightAng=VectorUtils.getAngle(ZERO,calculationVelocity);
            final float MFlightCC=MathUtils.getShortestRotation(ship.getFacing(),MFlightAng);
            // If that velocity points more than 20 degrees off the nose, the ship strafes toward
            // the opposite side. A negative angle means the drift is to the right, so it strafes
            // left.
            if(Math.abs(MFlightCC)>20){
                ship.giveCommand(MFlightCC<0?ShipCommand.STRAFE_LEFT:ShipCommand.STRAFE_RIGHT,Target.getLocation(),1);
            }
        }
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    /**
     * Returns null, meaning no custom AI config.
     */
    @Override
    public ShipAIConfig getConfig() {
        return null;
    }
}
