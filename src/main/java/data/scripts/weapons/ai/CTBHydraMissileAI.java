/*
 * Guidance for hydra missiles that spreads a volley over different enemy ships, then homes with
 * flare checks and a close-range give-up rule. Missiles from one launching ship share a
 * CTBHydraShootList kept in that ship's custom data and advanced as a ship listener. Each weapon
 * slot has its own list of claimed ships, and each new missile takes the nearest unclaimed enemy.
 * advance picks a target on its first frame or whenever it has none, rechecks for flares every
 * half second, and steers with CTBflytotarget until guidance is turned off.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBHydraMissileAI extends CTBBaseMissile {

	private boolean first = true;
	private boolean guide = true;
	private boolean locked = false;
	private final String shipid;

	public CTBHydraMissileAI(MissileAPI missile, ShipAPI launchingShip) {
		super(missile, launchingShip);
		shipid = launchingShip.getId()+missile.getWeapon().getId()+"missilelocked";
	}

	private static CTBHydraShootList getShootList(ShipAPI ship){		
		if (ship.getCustomData().containsKey("CTBHydraShootList")){
			return (CTBHydraShootList) ship.getCustomData().get("CTBHydraShootList");
		}
		CTBHydraShootList list = new CTBHydraShootList(ship);
		ship.setCustomData("CTBHydraShootList", list);
		// Registering the list as a listener is what makes its claim lists expire.
		ship.addListener(list);
		return list;
	}
	
	private static class CTBHydraShootList implements AdvanceableListener{

		public CTBHydraShootList(ShipAPI ship) {
		}
		
		private final Map<String, List<ShipAPI>> targetingMap = new HashMap<>();
		private final Map<String, IntervalUtil> intervalMap = new HashMap<>();

		/**
		 * A key's list is wiped when its 5-second interval elapses. getShootList resets that timer
		 * on every access, so a list only clears after 5 seconds with no missile asking for it.
		 */
		public void advance(float amount) {
			for(String key:intervalMap.keySet()){
				IntervalUtil interval = intervalMap.get(key);
				interval.advance(amount);
				if (interval.intervalElapsed()) targetingMap.get(key).clear();
			}
		}
		
		/**
		 * The returned list is live, so callers add their claims to it directly.
		 */
		public List<ShipAPI> getShootList(String key){
			if (targetingMap.containsKey(key)){
				intervalMap.get(key).setElapsed(0);
				return targetingMap.get(key);
			}else{
				List<ShipAPI> l = new ArrayList<>();
				targetingMap.put(key, l);
				intervalMap.put(key, new IntervalUtil(5, 5));
				return l;
			}
		}
	}
	
	

	private static final float VELOCITY_DAMPING_FACTOR = 0.05f;
	private static final Vector2f ZERO = new Vector2f();
	
	private final IntervalUtil antiClumpInterval = new IntervalUtil(0.75f, 0.75f);
	private boolean aspectLocked = true;
	
    /**
     * When useshiptarget is true and the ship target is valid, the current target is kept;
     * otherwise the shoot-list pick is tried first. Each later source runs only if the target is
     * still null.
     */
    private void defaultInitialTargetingBehavior(ShipAPI launchingShip, boolean useshiptarget){
        if (isTargetValid(launchingShip.getShipTarget()) && useshiptarget)	// target the selected target if it is valid
		{}
		else {																	// and use the targetting box otherwise
            setTarget(findBestTargetWithShootList());
		}

		if (target == null)
			assignMissileToShipTarget(launchingShip);

		if (target == null) // assign a target the player is designating
			setTarget(getMouseTarget(launchingShip));

        if (target == null) // assign a best target
			setTarget(findBestTarget());
	}
	
    /**
     * Claims allowed per slot before the list resets, keyed by weapon id; any other weapon gets 6.
     */
    private static final Map<String, Integer> MAX_GUIDE = new HashMap<>();
	static {
		MAX_GUIDE.put("ctb_hydra_pod", 12);
		MAX_GUIDE.put("ctb_hydra", 6);
		MAX_GUIDE.put("ctb_m_hydra", 8);
	}
	
    private CombatEntityAPI findBestTargetWithShootList() {
        if ((launchingShip == null) || (missile.getWeapon() == null)) {
			return null;
        }
        int max = 6;
        if (missile.getWeapon() != null && MAX_GUIDE.containsKey(missile.getWeapon().getId()))
            max = MAX_GUIDE.get(missile.getWeapon().getId());
        float range = getRemainingRange();
        List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(missile, range, null, true);
        String key = "Ship";
        if (missile.getWeapon().getSlot() != null)
            key = missile.getWeapon().getSlot().getId();
        List<ShipAPI> shootList = getShootList(launchingShip).getShootList(key);
        if (ships != null && !ships.isEmpty()) {
			ShipAPI closest = null;
            float closestDistance = getRemainingRange();
			// Distances are compared squared, so the range and the starting best distance are
			// squared too.
			closestDistance *= closestDistance;
            range *= range;
            for (ShipAPI target : ships){
                if (isTargetValid(target) && !shootList.contains(target)){
                    float distance = CjyToolClass.getDistanceSquared(
                            missile.getLocation(), target.getLocation());
            if (distance > range) continue;
                    // Scaling the squared distance by 0.75 ranks a fighter ahead of a ship up to
                    // about 1.15 times nearer.
                    if (target.getHullSize() == ShipAPI.HullSize.FIGHTER)
                        distance *= 0.75f;
            if (distance < closestDistance) {
                closest = target;
						closestDistance = distance;
					}
				}
			}
            if (closest != null) {
                shootList.add(closest);
                // The claim list restarts at the weapon's cap or once it holds as many ships as
                // are nearby. With cap 6 and three enemies, the third missile clears it and the
                // fourth starts again from the nearest.
                if (shootList.size() >= max || ships.size() <= shootList.size()) {
                    shootList.clear();
                }
            }
			return closest;
		}
		return null;
	}

    float flarechecktimer = 0f;

                @Override
                public void advance(float amount) {
        if (missile.isFizzling() || missile.isFading()) return;
        
        if (this.guide == false) {
	        missile.giveCommand(ShipCommand.ACCELERATE);
	        return;
	    }
        
        // The first frame always reselects, even if a target is already set, so every missile
        // passes through the shoot list.
        if (target == null || first) {
            if (first) {
                first = false;
            }
            boolean useshiptarget = false;
            defaultInitialTargetingBehavior(launchingShip, useshiptarget);
        }

		if (target != null) {
		    
		    flarechecktimer += amount;
	        if (flarechecktimer > 0.5f) {
	            flarechecktimer -= 0.5f;
	            // ECCM on the source ship doubles the factor passed to the flare check.
	            float Eccm =1f;
	            if (missile.getSource().getVariant().hasHullMod("eccm")) {
	                Eccm=2f;
	            }
	            if (target != null) {
	                CombatEntityAPI flare = checkFlaresNearTarget(target, missile, Eccm, 100f, 60f);
	                if (flare != null) {
	                    target = flare;
	                    flarechecktimer = -2f; //下次诱饵检查延后2.5秒。
	               }
                }
            }
	        
        	float target_angle = VectorUtils.getAngle(missile.getLocation(), target.getLocation()) 
        	                    - missile.getFacing();
	        if (target_angle > 180) {
	             target_angle = target_angle - 360;
	        } else if (target_angle < -180) {
	             target_angle = target_angle + 360;
	        }
	        
			// 90000 is 300 squared. locked is set the first time the missile is within 300 and
			// within 45 degrees, so only a later frame can end guidance, for example after the
			// missile overshoots.
			if (CjyToolClass.getDistanceSquared(missile.getLocation(), target.getLocation()) < 90000f) { 
				//距离300以内：偏角超过45度且已锁定则放弃制导。
                if (Math.abs(target_angle) > 45) {
				    if (locked) {
				        this.guide = false;
				        return;
				    }
				}else if (!locked){
					locked = true;
                }
			}
			CTBflytotarget(target.getLocation(), target.getVelocity(), 0.05f, 0f, 0f, false);
		}
		else{
			// With no target after the full selection chain, guidance ends for good.
			this.guide = false;
			return;
		}
	}

}
