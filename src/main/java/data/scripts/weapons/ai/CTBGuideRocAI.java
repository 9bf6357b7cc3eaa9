/*
 * Missile guidance that steers toward a predicted intercept point on a ship. It gives up for good,
 * flying straight on thrust, once the target drifts outside a 30-degree half-cone ahead or no ship
 * target is found. Target lookup, interception math and the missile, target and launchingShip
 * fields come from CTBBaseMissile; advance drives them each frame and hands steering to
 * basicFlightControl.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBGuideRocAI extends CTBBaseMissile {
                  
	/**
	 * Once false it never becomes true again, and the missile only accelerates.
	 */
	private boolean guide = true;

	public CTBGuideRocAI(MissileAPI missile, ShipAPI launchingShip) {
		super(missile, launchingShip);
	}
	
    /**
     * Tries assignMissileToShipTarget, then getMouseTarget, then findBestTarget, each only while
     * no ship target has been found.
     */
    private void defaultInitialTargetingBehavior(ShipAPI launchingShip){
        if (target == null || !(target instanceof ShipAPI)){
            assignMissileToShipTarget(launchingShip);
        }
        if (target == null || !(target instanceof ShipAPI)){
            setTarget(getMouseTarget(launchingShip));
        }
        if (target == null || !(target instanceof ShipAPI)){
            setTarget(findBestTarget());
        }
    }

	@Override
	public void advance(float amount) {
		if (missile.isFizzling() || missile.isFading()) return;
		
		missile.giveCommand(ShipCommand.ACCELERATE);
		
		if (this.guide == false) return;

        if (target == null || !(target instanceof ShipAPI))
			defaultInitialTargetingBehavior(launchingShip);

		if (target != null && target instanceof ShipAPI) {
			// A hulk keeps the lock without steering, so the missile runs straight under thrust.
			if (((ShipAPI) target).isHulk()) {
				missile.giveCommand(ShipCommand.ACCELERATE);
				return;
			}
			// Small craft are dropped with guidance still on, so a new ship is sought on the next
			// frame.
			if (((ShipAPI) target).isShuttlePod() || ((ShipAPI) target).isFighter() || ((ShipAPI) target).isDrone()) {
                target = null;
				return;
			}
			// The bearing relative to facing is wrapped into -180..180. A raw 200 becomes -160,
			// which lies outside the ±30 cone and ends guidance.
			float target_angle = VectorUtils.getAngle(missile.getLocation(), target.getLocation()) - missile.getFacing();
			if (target_angle > 180) {
				target_angle = target_angle - 360;
			} else if (target_angle < -180) {
				target_angle = target_angle + 360;
			}
			if ((target_angle > 30) || (target_angle < -30)) {
                this.guide = false;
                return;
			}

			basicFlightControl();
		}
		else{
			this.guide = false;
		}

	}

	public void basicFlightControl() {
        float acceleration = missile.getAcceleration();
		float maxSpeed = missile.getMaxSpeed();

		Vector2f aimingpoint = interceptAdvanced(missile.getLocation(),
                missile.getVelocity().length(),//需要最新场景下的速度，不能直接用missile.getMaxSpeed()
                                acceleration,
                maxSpeed, target.getLocation(), target.getVelocity());
        // With no intercept solution no turn is given this frame; thrust was already ordered in
        // advance.
        if (aimingpoint == null) {
			return;
        }

		// In order to reach the interception point with lowest time we need to
		// turn towards it and speed up at once
		float angularDistance = MathUtils.getShortestRotation(missile.getFacing(),
		                                                      VectorUtils.getAngle(missile.getLocation(), aimingpoint));
		// A negative shortest rotation puts the aim point clockwise, so the missile turns right;
		// it turns left otherwise, including when aligned.
		missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
		missile.giveCommand(ShipCommand.ACCELERATE);
	}

}
