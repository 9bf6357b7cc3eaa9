/*
 * Autofire AI for a guide-laser weapon. It picks an enemy ship in the weapon's arc and range, and
 * fires only while the barrel points inside that ship's collision circle. A target can come from
 * two places: the carrying ship's own selected target, which is checked directly, or a per-slot
 * shipFilter that CTBCombatEntityChecker feeds candidate ships, which keeps the one with the
 * highest weight. advance refreshes the target and the firing flag each frame, so shouldFire
 * reflects the last advance.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

// if a target is out of range of Arc, aim to default.

public class CTBGuideLaserWeaponAI implements AutofireAIPlugin {
	private boolean shouldFire = false;
	private CombatEntityAPI target = null;
	private final WeaponAPI weapon; 

	public CTBGuideLaserWeaponAI(WeaponAPI weapon){
		this.weapon = weapon;
		// Creates and registers the slot's filter now, so it is already collecting candidates
		// before the first getTargetShip call.
		getFilter(weapon);
	}
	
	public void advance(float amount) {
		if (weapon.getShip().isHulk()&& !weapon.isDisabled() ){
			weapon.disable();
		}
		
		float aimingRange = weapon.getRange();
		
		shouldFire = false;

		float dist = 0;
		if (target != null){
			// A changed ship selection triggers reselection: getTargetShip returns it only if it
			// passes its checks, and otherwise returns the filter's pick.
			if (weapon.getShip().getShipTarget()!= null && weapon.getShip().getShipTarget() != target){
				target = getTargetShip();
			}else{
				// An owner sum of 1 means one side is 0 and the other is 1, so the target is
				// hostile. Leaving the arc, passing the range or changing sides drops the target,
				// and a replacement is only sought on the next frame.
				if (weapon.distanceFromArc(target.getLocation())!= 0
						|| ((dist = CjyToolClass.getDistance(target, weapon.getLocation(), false)) > aimingRange)
						|| target.getOwner()+weapon.getShip().getOwner()!= 1){
					target = null;
				}
				//check target alive
				if (target instanceof ShipAPI){
					// A target that is a shield module is swapped for its parent station, and the
					// parent's liveness is what gets checked.
					if (((ShipAPI) target).getVariant().hasHullMod("CTBShieldModuleMod")
							&& ((ShipAPI) target).getParentStation() != null){
						target = ((ShipAPI) target).getParentStation();
					}
					if (!((ShipAPI) target).isAlive()) target = null;
				}
			}
		}else{
			target = getTargetShip();
		}
		if(target != null) shouldFire = checkShouldFire(CjyToolClass.getDistance(target, weapon.getLocation(), false), target);
	}
	
	/**
	 * Fires when the aim error is below the half-angle the target's circle subtends: radius 50 at
	 * distance 100 gives asin(0.5) = 30 degrees. The min caps the ratio at 1, so inside the radius
	 * the half-angle is 90 degrees.
	 */
	private boolean checkShouldFire(float dist, CombatEntityAPI t){
		float rotation = Math.abs(MathUtils.getShortestRotation(weapon.getCurrAngle(), VectorUtils.getAngle(weapon.getLocation(), t.getLocation())));
		float angle = (float)Math.abs(Math.toDegrees(Math.asin(Math.min(1f, t.getCollisionRadius()/dist))));
		if (rotation < angle) return true;
		return false;
	}

	public void forceOff() {
		shouldFire = false;
	}

	public Vector2f getTarget() {
		if (target == null) return null;
		return target.getLocation();
	}

	@Override
	public ShipAPI getTargetShip() {
		ShipAPI sTarget = weapon.getShip().getShipTarget();
		if (sTarget != null && sTarget.isAlive()
				&& weapon.distanceFromArc(sTarget.getLocation())== 0 
				&& sTarget.getOwner()+weapon.getShip().getOwner()== 1
				&& CjyToolClass.getDistance(sTarget, weapon.getLocation(), false)< weapon.getRange()){
			return sTarget;
		}
		return getFilter(weapon).bestTargetShip;
	}
	
	/**
	 * Keyed by slot id, so each slot on a ship gets one filter that later AIs built for that slot
	 * reuse.
	 */
	private shipFilter getFilter(WeaponAPI weapon){
		ShipAPI ship = weapon.getShip();
		String id = "CTBGuideLaserWeaponAIFilter"+ weapon.getSlot().getId();
		if (ship.getCustomData().containsKey(id)) return (shipFilter) ship.getCustomData().get(id);
		
		shipFilter filter = new shipFilter(weapon);
		CTBCombatEntityChecker.getInstance().addShipFilter(filter);
		ship.setCustomData(id, filter);
		return filter;
	}
	
	private static class shipFilter implements CTBCombatEntityChecker.CTBShipFilter{
		final WeaponAPI weapon;
		ShipAPI bestTargetShip = null;
		float bestTargetShipWeight = 0;
		
		private shipFilter(WeaponAPI weapon){
			this.weapon = weapon;
		}

		@Override
		public boolean shouldRemove(float amount) {
			return !weapon.getShip().isAlive();
		}

		@Override
		public void advance(float ElapsedInLastFrame, ShipAPI target,
				boolean first, List<InputEventAPI> events) {
			// first marks the start of a new pass over candidates, so the previous best is
			// forgotten and each pass picks afresh.
			if (first){
				bestTargetShip = null;
				bestTargetShipWeight = 0;
			}
			if (target == null || !target.isAlive()) return;
			if (target.getOwner()+weapon.getShip().getOwner()!= 1) return;
			
			if (target.getCollisionClass() == CollisionClass.FIGHTER) return;

			if (CjyToolClass.isReallyPhased(target)) return;
			if (weapon.distanceFromArc(target.getLocation())!= 0) return;
			float distance = CjyToolClass.getDistance(target, weapon.getLocation(), false);
			if (distance > weapon.getRange()) return;
			// Hull value plus a closeness bonus from 0 at maximum range to 1 at the muzzle, cut to
			// a tenth for stations. A cruiser at half range scores 6.5, a point-blank destroyer
			// scores 4, and a capital station at the edge scores 1.
			float weight = Target_Weight.get(target.getHullSize());
			weight += (weapon.getRange() - distance)/weapon.getRange();
			float x = 1;
			if (target.isStation()) x = 0.1f;
			weight = weight * x;
			if (weight > 0 && weight > bestTargetShipWeight){
				bestTargetShip = target;bestTargetShipWeight = weight;
			}
		}

		@Override
		public void Remove() {
		}
	}
	
	private static final Map<ShipAPI.HullSize, Float> Target_Weight = new HashMap<>();
	static {
		Target_Weight.put(ShipAPI.HullSize.DEFAULT, 0f);
		Target_Weight.put(ShipAPI.HullSize.FIGHTER, 0f);
		Target_Weight.put(ShipAPI.HullSize.FRIGATE, 1f);
		Target_Weight.put(ShipAPI.HullSize.DESTROYER, 3f);
		Target_Weight.put(ShipAPI.HullSize.CRUISER, 6f);
		Target_Weight.put(ShipAPI.HullSize.CAPITAL_SHIP, 10f);
	}
	
	public WeaponAPI getWeapon() {return weapon;}

	public boolean shouldFire() {
		return shouldFire;
	}

	@Override
	public MissileAPI getTargetMissile() {
		// This AI never targets missiles.
		return null;
	}
	
	
}
