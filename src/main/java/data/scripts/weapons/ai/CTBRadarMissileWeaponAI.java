package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Autofire AI of the radar-guided missile launchers (RGM). It fires at the ship's own target when
 * that is alive, unphased, hostile and within DIRECT_LOCK_RANGE and the launcher's arc; otherwise
 * at the first hostile radar contact that is a valid target in the missile's reach. It fires once
 * the launcher points within FIRE_ANGLE degrees of the target.
 */
public class CTBRadarMissileWeaponAI implements AutofireAIPlugin {
    /** The launcher locks the ship's own target directly within this range. */
    public static final float DIRECT_LOCK_RANGE = 2000f;
    /** Degrees off the target within which the launcher fires. */
    public static final float FIRE_ANGLE = 6f;

    private final WeaponAPI weapon;
    private Vector2f targetLoc = null;
    private ShipAPI targetShip = null;
    private boolean shouldFire = false;

    public CTBRadarMissileWeaponAI(WeaponAPI weapon) {
        this.weapon = weapon;
    }

    /** The location is between minRange and range of the weapon and inside its arc. */
    public static boolean isValidTarget(Vector2f targetLoc, WeaponAPI weapon, float range, float minRange) {
        if (targetLoc == null) return false;
        float distSq = CjyToolClass.getDistanceSquared(weapon.getLocation(), targetLoc);
        if (distSq > range * range || distSq < minRange * minRange) return false;
        return weapon.distanceFromArc(targetLoc) == 0;
    }

    /** The radar contact is a valid target and its location is within range and the weapon's arc. */
    public static boolean isValidTarget(CTBCombatDataPlugin.CTBRadarTargetData data, WeaponAPI weapon, float range) {
        return data != null && data.isValidTarget() && isValidTarget(data.getLocation(), weapon, range, 0f);
    }

    /** The weapon points within angleTolerance degrees of the location. */
    public static boolean shouldFire(Vector2f targetLoc, WeaponAPI weapon, float angleTolerance) {
        if (targetLoc == null) return false;
        float rotation = MathUtils.getShortestRotation(weapon.getCurrAngle(), VectorUtils.getAngle(weapon.getLocation(), targetLoc));
        return Math.abs(rotation) <= angleTolerance;
    }

    @Override
    public void advance(float amount) {
        shouldFire = false;
        targetLoc = null;
        targetShip = null;
        ShipAPI ship = weapon.getShip();
        if (weapon.getAmmo() == 0 || ship.isHoldFire() || !ship.isAlive()) return;
        ShipAPI t = ship.getShipTarget();
        if (t != null && t.isAlive() && !CjyToolClass.isReallyPhased(t) && t.getOwner() + ship.getOwner() == 1
                && isValidTarget(t.getLocation(), weapon, DIRECT_LOCK_RANGE, 0f)) {
            targetShip = t;
            targetLoc = t.getLocation();
        } else {
            float range = CjyToolClass.getProjectileRange(weapon);
            for (CTBCombatDataPlugin.CTBRadarTargetData d : CjyToolClass.getCombatDataPlugin().getRadarTargetingData().values()) {
                if (d.targetOwner + ship.getOwner() != 1 || !isValidTarget(d, weapon, range)) continue;
                targetLoc = d.getLocation();
                break;
            }
        }
        shouldFire = shouldFire(targetLoc, weapon, FIRE_ANGLE);
    }

    @Override
    public boolean shouldFire() {
        return shouldFire;
    }

    @Override
    public void forceOff() {
        shouldFire = false;
    }

    @Override
    public Vector2f getTarget() {
        return targetLoc;
    }

    @Override
    public ShipAPI getTargetShip() {
        return targetShip;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public MissileAPI getTargetMissile() {
        return null;
    }
}
