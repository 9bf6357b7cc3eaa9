package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.GuidedMissileAI;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Shared base of the mod's missile AIs: the missile, its launcher and its target, target
 * acquisition (ship target, mouse target, best target in reach), the decoy-flare check, lead
 * computation and the steering that turns those into turn, thrust and strafe commands.
 * Subclasses only decide where to fly.
 */
public abstract class CTBBaseMissile implements MissileAIPlugin, GuidedMissileAI {

    protected static final Vector2f ZERO = new Vector2f();
    /** An enemy counts as the mouse target when its hull edge is within this many px of the launcher's mouse point. */
    private static final float MOUSE_TARGET_RADIUS = 200f;
    /** Lead solutions further ahead than this many seconds are dropped. */
    private static final float INTERCEPT_HORIZON = 20f;
    private static final float INTERCEPT_STEP = 0.1f;
    /** Beyond this distance the drift compensation and anti-clump run at full strength. */
    private static final float FAR_RANGE = 500f;
    /** Sideways drift larger than this many degrees off the nose is strafed away. */
    private static final float DRIFT_STRAFE_ANGLE = 20f;

    protected MissileAPI missile;
    protected ShipAPI launchingShip;
    protected CombatEntityAPI target;

    // steering memory
    private boolean aspectLocked = true;
    private final IntervalUtil antiClumpInterval = new IntervalUtil(1f, 1f);
    private float antiClumpTimer = 0f;
    private ShipCommand antiClumpCommand = null;

    public CTBBaseMissile(MissileAPI missile, ShipAPI launchingShip) {
        this.missile = missile;
        this.launchingShip = launchingShip;
    }

    @Override
    public CombatEntityAPI getTarget() {
        return target;
    }

    @Override
    public void setTarget(CombatEntityAPI target) {
        this.target = target;
    }

    //---------------------------------------------------------------- targeting

    /**
     * A target is worth chasing while it is in play, collides, belongs to the other side (not the
     * missile's own, not neutral 100) and, for a ship, is alive, not a hulk or shuttle pod and not
     * phased; a missile (a flare) must not be fading.
     */
    protected boolean isTargetValid(CombatEntityAPI target) {
        if (target == null || missile == null) return false;
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null && !engine.isEntityInPlay(target)) return false;
        if (target.getOwner() == missile.getOwner() || target.getOwner() == 100) return false;
        if (target.getCollisionClass() == CollisionClass.NONE) return false;
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            return ship.isAlive() && !ship.isHulk() && !ship.isShuttlePod() && !ship.isPhased();
        }
        if (target instanceof MissileAPI) {
            return !((MissileAPI) target).isFading();
        }
        return true;
    }

    /** Takes the launcher's selected ship target when it is valid; otherwise the target stays as it was. */
    protected void assignMissileToShipTarget(ShipAPI launchingShip) {
        if (launchingShip == null) return;
        if (isTargetValid(launchingShip.getShipTarget())) {
            setTarget(launchingShip.getShipTarget());
        }
    }

    /**
     * The valid enemy ship nearest the launcher's mouse point, counting only ships whose hull edge
     * is within MOUSE_TARGET_RADIUS of it; null when the launcher has no mouse point or none is near.
     */
    protected CombatEntityAPI getMouseTarget(ShipAPI launchingShip) {
        if (launchingShip == null || launchingShip.getMouseTarget() == null) return null;
        Vector2f mouse = launchingShip.getMouseTarget();
        ShipAPI best = null;
        float bestDist = MOUSE_TARGET_RADIUS;
        for (ShipAPI ship : Global.getCombatEngine().getShips()) {
            if (!isTargetValid(ship)) continue;
            float dist = MathUtils.getDistance(ship.getLocation(), mouse) - ship.getCollisionRadius();
            if (dist < bestDist) {
                bestDist = dist;
                best = ship;
            }
        }
        return best;
    }

    /**
     * The valid enemy ship within the missile's remaining range that is easiest to reach: its
     * distance counts more the further it lies off the nose (90 degrees off doubles it).
     */
    protected CombatEntityAPI findBestTarget() {
        if (missile == null) return null;
        float range = getRemainingRange();
        List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(missile, range, null, true);
        ShipAPI best = null;
        float bestScore = Float.MAX_VALUE;
        for (ShipAPI ship : ships) {
            if (!isTargetValid(ship)) continue;
            float dist = MathUtils.getDistance(missile.getLocation(), ship.getLocation());
            if (dist > range) continue;
            float off = Math.abs(MathUtils.getShortestRotation(missile.getFacing(),
                    VectorUtils.getAngle(missile.getLocation(), ship.getLocation())));
            float score = dist * (1f + off / 90f);
            if (score < bestScore) {
                bestScore = score;
                best = ship;
            }
        }
        return best;
    }

    /** How far the missile can still fly: its flight time left at top speed, never below 0. */
    protected float getRemainingRange() {
        float time = Math.max(0f, missile.getMaxFlightTime() - missile.getFlightTime());
        return time * missile.getMaxSpeed();
    }

    /**
     * Looks for an enemy flare within range of the target whose bearing from the missile is within
     * half of angle of the target's bearing, and returns the one nearest the target, or null.
     * eccmMult is the missile's resistance: the flare wins with chance 1/eccmMult (always at 1 or
     * below, half the time at 2).
     */
    protected CombatEntityAPI checkFlaresNearTarget(CombatEntityAPI target, MissileAPI missile, float eccmMult, float range, float angle) {
        if (target == null || missile == null) return null;
        Vector2f loc = missile.getLocation();
        float targetBearing = VectorUtils.getAngle(loc, target.getLocation());
        MissileAPI flare = null;
        float bestDist = range * range;
        for (MissileAPI m : Global.getCombatEngine().getMissiles()) {
            if (m == null || m == missile || m == target || !m.isFlare() || m.isFading()) continue;
            if (m.getOwner() == missile.getOwner()) continue;
            float dist = CjyToolClass.getDistanceSquared(m.getLocation(), target.getLocation());
            if (dist > bestDist) continue;
            float off = Math.abs(MathUtils.getShortestRotation(targetBearing, VectorUtils.getAngle(loc, m.getLocation())));
            if (off > angle * 0.5f) continue;
            bestDist = dist;
            flare = m;
        }
        if (flare == null) return null;
        if (Math.random() * Math.max(1f, eccmMult) >= 1f) return null;
        return flare;
    }

    //---------------------------------------------------------------- guidance maths

    /**
     * The point where a missile at point, now at speed and accelerating by accel up to maxSpeed,
     * meets a target at targetLoc moving with targetVel (null is still); null when it cannot catch
     * the target within INTERCEPT_HORIZON seconds.
     */
    protected Vector2f interceptAdvanced(Vector2f point, float speed, float accel, float maxSpeed, Vector2f targetLoc, Vector2f targetVel) {
        if (point == null || targetLoc == null) return null;
        Vector2f vel = targetVel == null ? ZERO : targetVel;
        float top = Math.max(speed, maxSpeed);
        if (top <= 0f) return null;
        if (gap(0f, point, speed, accel, maxSpeed, targetLoc, vel) >= 0f) return new Vector2f(targetLoc);
        float prev = 0f;
        for (float t = INTERCEPT_STEP; t <= INTERCEPT_HORIZON; t += INTERCEPT_STEP) {
            if (gap(t, point, speed, accel, maxSpeed, targetLoc, vel) >= 0f) {
                // bisect between the last miss and the first reach
                float lo = prev, hi = t;
                for (int i = 0; i < 12; i++) {
                    float mid = (lo + hi) * 0.5f;
                    if (gap(mid, point, speed, accel, maxSpeed, targetLoc, vel) >= 0f) hi = mid;
                    else lo = mid;
                }
                return new Vector2f(targetLoc.x + vel.x * hi, targetLoc.y + vel.y * hi);
            }
            prev = t;
        }
        return null;
    }

    /** How much further than the target the missile has got after t seconds (negative: not there yet). */
    private static float gap(float t, Vector2f point, float speed, float accel, float maxSpeed, Vector2f targetLoc, Vector2f vel) {
        float reach;
        if (accel <= 0f || speed >= maxSpeed) {
            reach = speed * t;
        } else {
            float tAcc = (maxSpeed - speed) / accel;
            if (t <= tAcc) reach = speed * t + 0.5f * accel * t * t;
            else reach = speed * tAcc + 0.5f * accel * tAcc * tAcc + maxSpeed * (t - tAcc);
        }
        float dx = targetLoc.x + vel.x * t - point.x;
        float dy = targetLoc.y + vel.y * t - point.y;
        return reach - (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The point to aim at for a target at targetLoc moving with targetVel: the lead point of
     * interceptAdvanced (closing at least at half of maxSpeed, as a fresh missile is still speeding
     * up), pushed extraLeadTime seconds further along the target's path, kept within maxLeadAngle
     * degrees of the line of sight (0: no limit), then moved sideOffset px across the line of sight
     * to the side the nose (facing) already points to, so the missile curves in instead of crossing
     * over. Without a lead solution it is the target's own point when fallback is set, else null.
     */
    protected Vector2f getInterceptTargetLoc(Vector2f missileVel, Vector2f missileLoc, Vector2f targetLoc, Vector2f targetVel,
                                             float sideOffset, float maxLeadAngle, float extraLeadTime,
                                             float facing, float maxSpeed, boolean fallback) {
        if (missileLoc == null || targetLoc == null) return null;
        Vector2f vel = targetVel == null ? ZERO : targetVel;
        float speed = Math.max(missileVel == null ? 0f : missileVel.length(), maxSpeed * 0.5f);
        Vector2f lead = interceptAdvanced(missileLoc, speed, missile.getAcceleration(), maxSpeed, targetLoc, vel);
        if (lead == null) {
            if (!fallback) return null;
            lead = new Vector2f(targetLoc);
        }
        if (extraLeadTime > 0f) {
            lead.translate(vel.x * extraLeadTime, vel.y * extraLeadTime);
        }
        float lineOfSight = VectorUtils.getAngle(missileLoc, targetLoc);
        if (maxLeadAngle > 0f) {
            float leadAngle = MathUtils.getShortestRotation(lineOfSight, VectorUtils.getAngle(missileLoc, lead));
            if (Math.abs(leadAngle) > maxLeadAngle) {
                float dist = MathUtils.getDistance(missileLoc, lead);
                lead = MathUtils.getPointOnCircumference(missileLoc, dist, lineOfSight + Math.signum(leadAngle) * maxLeadAngle);
            }
        }
        if (sideOffset != 0f) {
            float side = MathUtils.getShortestRotation(lineOfSight, facing) >= 0f ? 90f : -90f;
            lead = MathUtils.getPointOnCircumference(lead, sideOffset, lineOfSight + side);
        }
        return lead;
    }

    //---------------------------------------------------------------- steering

    /**
     * Steers toward a target at targetLoc moving with targetVel (null: still), leading it. See
     * CTBflytotargetV2 for the arguments.
     */
    protected void CTBflytotarget(Vector2f targetLoc, Vector2f targetVel, float damper, float aspectAngle, float antiClumpRange, boolean strafe) {
        CTBflytotargetV2(targetLoc, targetVel, damper, aspectAngle, antiClumpRange, strafe, false);
    }

    /**
     * Steers toward targetLoc: turns toward the aim point (the lead point, or targetLoc itself when
     * directAim is set because it already is an aim point), with the drift of the missile's own
     * velocity compensated, brakes the spin before it overshoots and, when the remaining error is
     * under damper times the spin, sets the spin to close it in damper seconds (0: never).
     * Thrust stops once the error passes aspectAngle degrees and resumes within a third of it
     * (0: always thrust). Far from the target, missiles of the same kind and source within
     * antiClumpRange px are turned and strafed away from (0: never). With strafe set, sideways
     * drift of more than DRIFT_STRAFE_ANGLE degrees is strafed away. A null targetLoc only thrusts.
     */
    protected void CTBflytotargetV2(Vector2f targetLoc, Vector2f targetVel, float damper, float aspectAngle, float antiClumpRange,
                                    boolean strafe, boolean directAim) {
        if (missile == null) return;
        if (targetLoc == null) {
            missile.giveCommand(ShipCommand.ACCELERATE);
            return;
        }
        Vector2f vel = targetVel == null ? ZERO : targetVel;
        Vector2f missileLoc = missile.getLocation();
        float distance = MathUtils.getDistance(targetLoc, missileLoc);
        Vector2f calculationVelocity = guidanceVelocity();

        Vector2f aim = targetLoc;
        if (!directAim) {
            aim = interceptAdvanced(missileLoc, calculationVelocity.length(), missile.getAcceleration(), missile.getMaxSpeed(), targetLoc, vel);
            // linear time-to-intercept estimate when there is no solution
            if (aim == null) {
                Vector2f projection = new Vector2f(vel);
                projection.scale(distance / (calculationVelocity.length() + 1f));
                aim = Vector2f.add(targetLoc, projection, null);
            }
        }

        float aimAngle = VectorUtils.getAngle(missileLoc, aim);
        float absoluteDistance = MathUtils.getShortestRotation(VectorUtils.getFacing(calculationVelocity), aimAngle);
        float angularDistance = MathUtils.getShortestRotation(missile.getFacing(), aimAngle);
        // drift compensation, stronger with distance
        float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
        float compensationFactor = Math.min(1f, distance / FAR_RANGE);
        if (Math.abs(compensationDifference) <= 75f) {
            angularDistance += compensationFactor * compensationDifference;
        }
        float absDAng = Math.abs(angularDistance);

        if (aspectAngle > 0f) {
            if (aspectLocked && absDAng > aspectAngle) aspectLocked = false;
            if (!aspectLocked && absDAng <= aspectAngle / 3f) aspectLocked = true;
        } else {
            aspectLocked = true;
        }

        if (!antiClump(antiClumpRange, distance)) {
            float as = missile.getAngularVelocity();
            float turnAcc = missile.getTurnAcceleration();
            if (turnAcc <= 0f || absDAng > (as * as) / turnAcc) {
                missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            } else {
                missile.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            }
        }

        if (aspectLocked || distance > FAR_RANGE) {
            missile.giveCommand(ShipCommand.ACCELERATE);
        }

        if (strafe) {
            float drift = MathUtils.getShortestRotation(missile.getFacing(), VectorUtils.getAngle(ZERO, calculationVelocity));
            if (Math.abs(drift) > DRIFT_STRAFE_ANGLE) {
                missile.giveCommand(drift < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
            }
        }

        if (damper > 0f && absDAng < Math.abs(missile.getAngularVelocity()) * damper) {
            missile.setAngularVelocity(angularDistance / damper);
        }
    }

    /**
     * Flies on along the nose: thrusts and brakes any spin; once the spin is within spinTolerance
     * degrees per second it is stopped.
     */
    protected void flyStraight(float spinTolerance) {
        if (missile == null) return;
        missile.giveCommand(ShipCommand.ACCELERATE);
        float as = missile.getAngularVelocity();
        if (Math.abs(as) <= spinTolerance) {
            missile.setAngularVelocity(0f);
        } else {
            missile.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
        }
    }

    /**
     * The velocity guidance works with: the missile's own, but at least half its top speed (along
     * the nose while it is still slower than a quarter of it), so a fresh missile has a valid aim.
     */
    private Vector2f guidanceVelocity() {
        float maxSpeed = missile.getMaxSpeed();
        Vector2f v = new Vector2f(missile.getVelocity());
        if (v.lengthSquared() <= maxSpeed * maxSpeed * 0.25f) {
            if (v.lengthSquared() <= maxSpeed * maxSpeed * 0.0625f) {
                v.set(maxSpeed * 0.5f, 0f);
                VectorUtils.rotate(v, missile.getFacing(), v);
            } else {
                v.scale(maxSpeed * 0.5f / v.length());
            }
        }
        return v;
    }

    /**
     * Keeps missiles of one salvo apart while far (beyond FAR_RANGE) from the target: once a
     * second, the nearest missile of the same spec and source within range px makes this one turn
     * and strafe away from it, and the turn is held for 0.2 s. True while it has taken the turn.
     */
    private boolean antiClump(float range, float distance) {
        if (range <= 0f || distance <= FAR_RANGE) {
            antiClumpTimer = 0f;
            return false;
        }
        float amount = Global.getCombatEngine().getElapsedInLastFrame();
        if (antiClumpTimer > 0f) {
            antiClumpTimer -= amount;
            if (antiClumpCommand != null) missile.giveCommand(antiClumpCommand);
            return antiClumpCommand != null;
        }
        antiClumpInterval.advance(amount);
        if (!antiClumpInterval.intervalElapsed()) return false;
        MissileAPI nearest = null;
        float best = range * range;
        for (MissileAPI m : Global.getCombatEngine().getMissiles()) {
            if (m == null || m == missile || m.getSource() != missile.getSource()) continue;
            if (m.getProjectileSpecId() == null || !m.getProjectileSpecId().equals(missile.getProjectileSpecId())) continue;
            float d = CjyToolClass.getDistanceSquared(missile.getLocation(), m.getLocation());
            if (d < best) {
                best = d;
                nearest = m;
            }
        }
        if (nearest == null) return false;
        antiClumpTimer = 0.2f;
        float ang = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), nearest.getLocation()) - missile.getFacing());
        if (ang < 0) {
            missile.giveCommand(ShipCommand.TURN_LEFT);
            missile.giveCommand(ShipCommand.STRAFE_LEFT);
            antiClumpCommand = ShipCommand.TURN_LEFT;
        } else {
            missile.giveCommand(ShipCommand.TURN_RIGHT);
            missile.giveCommand(ShipCommand.STRAFE_RIGHT);
            antiClumpCommand = ShipCommand.TURN_RIGHT;
        }
        return true;
    }
}
