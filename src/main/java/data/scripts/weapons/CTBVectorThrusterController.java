/*
 * Swivels a ship engine to match a weapon slot. The engine is found once, by sitting within 1 unit
 * of the weapon. Its slot angle is kept as the default, and this controller is registered in the
 * ship's custom data. Each frame, turning or strafing input, or a drop in the ship's spin, picks a
 * target of the default angle plus or minus half the slot arc. A new off-default target must
 * persist for 0.2 s before it is used. The slot then rotates toward it no faster than the weapon's
 * turn rate. getAcc reports the ship's thrust state alongside.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

public class CTBVectorThrusterController implements EveryFrameWeaponEffectPlugin,CTBEngineController
{

    /**
     * The engine whose slot angle this controller rotates; it stays null until it is matched in
     * advance.
     */
    ShipEngineControllerAPI.ShipEngineAPI CombinedEngine = null;
    private float engineDefAngle = 180;
    /**
     * Set after a failed search, so the engine list is scanned only once.
     */
    boolean noEngine = false;
    private float target = 180;
    private float turnrate = 0;
    /**
     * turningDelay counts how long a new off-default target has been requested. lastfacing holds
     * the last target that was committed.
     */
    float turningDelay = 0;
    float lastfacing = 0;
    /**
     * The ship's angular velocity from the previous frame, used to detect a spin that is slowing.
     */
    private float angularVel = 0;
    
    @Override
    public float getTarget()
    {
        return target;
    }
    
    @Override
    public float getDefault()
    {
        return engineDefAngle;
    }
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (engine == null || engine.isPaused())
        {
            return;
        }
        
        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive())
        {
            return;
        }
        
        if (CombinedEngine == null && !noEngine)
        {
            // Only the first engine within 1 unit of the weapon is taken.
            for (ShipEngineControllerAPI.ShipEngineAPI eng : weapon.getShip().getEngineController().getShipEngines())
            {
                if (Misc.getDistance(weapon.getLocation(), eng.getLocation()) < 1)
                {
                    CombinedEngine = eng;
                    engineDefAngle = eng.getEngineSlot().getAngle();
                    // The key uses the first two characters of the slot id, so the id needs at
                    // least two. Slots sharing that prefix share one entry, and the last one
                    // registered replaces the earlier.
                    ship.setCustomData(weapon.getSlot().getId().substring(0, 2)+"CTBEngine", this);
                    // The turn rate is read once, when the engine is matched, and getTurnRate
                    // returns it afterwards.
                    turnrate = weapon.getTurnRate();
                    break;
                }
            }
            if (CombinedEngine == null)
            {
                noEngine = true;
            }
        }
        if (CombinedEngine == null)
        {
            return;
        }
        
        if(CombinedEngine.isDisabled())
        {
            return;
        }

        ShipEngineControllerAPI Controller = ship.getEngineController();
        
        float needAngle;
        // Half the slot arc is the largest swing either way. A zero arc means the engine cannot
        // swivel, so the frame is skipped.
        float arc = weapon.getSlot().getArc() * 0.5f;
        if (arc == 0)
        {
            return;
        }
        
        boolean stopTurnLeft = false;
        boolean stopTurnRight = false;
        float mult = 1;
        // If the ship was spinning positive and is now spinning slower, stopTurnLeft is set, and
        // the reverse gives stopTurnRight. For example, 20 then 15 gives stopTurnLeft, which picks
        // +arc below to brake the spin.
        if (angularVel >= 0)
        {
            if (ship.getAngularVelocity() < angularVel)
            {
                stopTurnLeft = true;
            }
        }
        else
        {
            if (ship.getAngularVelocity() > angularVel)
            {
                stopTurnRight = true;
            }
        }
        angularVel = ship.getAngularVelocity();
        
        // Turning left, or braking a rightward spin, wins first; then turning right or braking a
        // leftward spin. Because turning input is caught above, strafing left gives +arc and
        // strafing right gives -arc. With no input the offset is 0.
        if (Controller.isTurningLeft() || stopTurnRight)
        {
            needAngle = -arc;
        }
        else if (Controller.isTurningRight() || stopTurnLeft)
        {
            needAngle = arc;
        }
        else if (Controller.isStrafingLeft())
        {
            if (Controller.isTurningLeft())
            {
                needAngle = -arc;
            }
            else
            {
                needAngle = arc;
            }
            
        }
        else if (Controller.isStrafingRight())
        {
            if (Controller.isTurningRight())
            {
                needAngle = arc;
            }
            else
            {
                needAngle = -arc;
            }
        }
        else if (Controller.isStrafingLeft())
        {
            needAngle = -arc;
        }
        else if (Controller.isStrafingRight())
        {
            needAngle = arc;
        }
        else
        {
            needAngle = 0;
        }
        
        needAngle = needAngle * mult;
        float target_ = engineDefAngle + needAngle;
        
        // While the ship system is active, the engine is held at its default angle.
        if (ship.getSystem() != null && ship.getSystem().isActive())
        {
            target_ = engineDefAngle;
        }
        
        // A new off-default target keeps the engine at default, with lastfacing reset, until
        // turningDelay reaches 0.2 s; it is then committed. At 60 fps that takes about 12 frames.
        // Flipping from +arc to -arc restarts the wait.
        if(target_ != engineDefAngle)
        {
            if(lastfacing != target_)
            {
                if (turningDelay < 0.20f)
                {
                    turningDelay += amount;
                    target = engineDefAngle;
                    lastfacing = engineDefAngle;
                }
                else
                {
                    turningDelay = 0;
                    target = target_;
                    lastfacing = target_;
                }
            }
            else
            {
                turningDelay = 0;
                target = target_;
            }
        }
        else
        {
            target = engineDefAngle;
            turningDelay = 0;
            lastfacing = engineDefAngle;
        }
        
        // The slot moves at most turnRate × amount per frame. A positive normalized difference
        // lowers the angle and a negative one raises it. When the gap is smaller than one step,
        // the slot snaps to the target. For example, with a rate of 90 and amount 0.02, the step
        // is 1.8°, so a 1° gap snaps.
        float ang = CjyToolClass.normalizeAngle(CombinedEngine.getEngineSlot().getAngle() - target);
        if (Math.abs(ang) < (getTurnRate() * amount))
        {
            CombinedEngine.getEngineSlot().setAngle(target);
        }
        else
        {
            if (ang > 0)
            {
                float angle = CombinedEngine.getEngineSlot().getAngle() - (getTurnRate() * amount);
                CombinedEngine.getEngineSlot().setAngle(angle);
            }
            else
            {
                float angle = CombinedEngine.getEngineSlot().getAngle() + (getTurnRate() * amount);
                CombinedEngine.getEngineSlot().setAngle(angle);
            }
        }
    }
    
    @Override
    public CTBEngineController.Acc getAcc(ShipAPI ship)
    {
        if (ship.getEngineController().isAccelerating())
        {
            return CTBEngineController.Acc.Acc;
        }
        if (ship.getEngineController().isDecelerating() || ship.getEngineController().isAcceleratingBackwards())
        {
            return CTBEngineController.Acc.DeAcc;
        }
        return CTBEngineController.Acc.None;
    }
    
    @Override
    public float getTurnRate()
    {
        return turnrate;
    }
}
