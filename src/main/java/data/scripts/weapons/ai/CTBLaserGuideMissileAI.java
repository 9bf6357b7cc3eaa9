/*
 * Steers a missile toward points taken from a shared targeting table kept by the combat data
 * plugin. Until it picks an entry from that table, it aims at a lead point on the launching ship's
 * target. Each frame, advance counts down the entry's life, rechecks a locked entry through
 * checkListTarget and picks a new one with getNewTargetFromList when none is held. It then sets or
 * drops the lock from the bearing to the aim point and hands that point to flytotarget.
 * flytotarget turns the point into turn, strafe and accelerate commands, with drift compensation,
 * aspect hysteresis, periodic anti-clumping against sibling missiles and angular damping. These
 * methods share the chosen entry's key, location, target and remaining life, plus the locked flag.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.util.IntervalUtil;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

/*AI Class for CTB's Laser Guide Launcher Missile*/

public class CTBLaserGuideMissileAI extends CTBBaseMissile {

    /**
     * Origin used only to turn a velocity vector into a heading with VectorUtils.getAngle.
     */
    private final static Vector2f ZERO = new Vector2f();
    /**
     * Half-width in degrees of the cone ahead of the facing: entries outside it are never picked,
     * and a locked missile drops its point once the bearing leaves it.
     */
    private final float ScaningAngle = 30f;//检测角度
    /**
     * Point currently steered at; it starts as the launch lead point and later holds the same
     * Vector2f reference as the table entry, which checkListTarget compares by identity.
     */
    private Vector2f targetloc = null;//散弹搜索用的点
    private String key = null;//散弹访问key
    /**
     * Set once the missile has pointed within 3 degrees of its aim, or when no point can be found;
     * after that, leaving the cone or an expired life clears the point instead of keeping it.
     */
    private boolean locked = false;//lock scaningAngel
    /**
     * Seconds left on the chosen entry, copied from the table and reduced by advance each frame;
     * below zero it stops counting and expires a locked point.
     */
    private float life = 0f;//lock remaining life
    private final static float ANTI_CLUMP_RANGE = 100f;//pixels
    private final static float VELOCITY_DAMPING_FACTOR = 0.15f;
    private final IntervalUtil antiClumpInterval = new IntervalUtil(1f, 1f);
    /**
     * Hysteresis flag for acceleration: cleared when the corrected bearing error grows large and
     * set again only once it has shrunk well below that.
     */
    private boolean aspectLocked = true;
    /**
     * Side of the launching ship; only table entries of this owner are candidates.
     */
    private final int owner;
    /**
     * Seconds left in the current anti-clump manoeuvre, during which the stored turn command is
     * repeated.
     */
    private float antiClumptimer = 0;
    private ShipCommand antiClumptimerCommand = null;

    public CTBLaserGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
        // Seeds targetloc from the launching ship's current target before any table entry is
        // chosen.
        assignMissileToShipTargetLocation(launchingShip);
        owner = launchingShip.getOwner();
    }

    /**
     * Syncs a locked missile with its table entry: a vanished entry clears everything, and an
     * unchanged location reference is dropped only once life has run out. A changed location takes
     * the entry's new point, target and life, but a dead ship target is not followed.
     */
    void checkListTarget(CTBCombatDataPlugin dataplugin) {
        if (key != null) {
            CTBCombatDataPlugin.CTBTargetObj object = dataplugin.getTargetingData().get(key);
            if (object == null) {
                key = null;
                targetloc = null;
                target = null;
            } else if (object.getLocation() == targetloc) {
                if (life < 0) {
                    key = null;
                    targetloc = null;
                    target = null;
                }
            } else {
                targetloc = object.getLocation();
                target = object.getTarget(); //this dont need lock,if target dead, they will change target freely.
                if (target instanceof ShipAPI && !(((ShipAPI) target).isAlive())) {
                    target = null;
                }
                life = object.getLife();
            }
        } else {
            target = null;
            targetloc = null;
        }
    }

    /**
     * Chooses the table entry to follow and returns its location. A candidate replaces the current
     * pick only when it is both nearer in angle and nearer in squared distance, starting from the
     * 30 degree cone and the squared remaining range. With the source hull mod, only entries from
     * the same source count; without it, unsourced entries count too. If nothing qualifies, an
     * unlocked missile keeps its launch point, while a locked one forgets its entry and gets null.
     */
    Vector2f getNewTargetFromList(CTBCombatDataPlugin dataplugin) {
        boolean needSource = false;
        if (missile.getSource() != null && missile.getSource().getVariant().hasHullMod("CTBNoLaserGuide")) {
            needSource = true;
        }
        CTBCombatDataPlugin.CTBTargetObj object = null;
        float range = getRemainingRange();
        // Squared so it compares directly with getDistanceSquared without a square root per entry.
        range *= range;
        float angle = ScaningAngle;
        for (CTBCombatDataPlugin.CTBTargetObj obj : dataplugin.getTargetingData().values()) {
            if (obj != null && obj.getOwner() == owner) {
                if (!obj.isAvaliable() || obj.getLocation() == null || !((!needSource && obj.source == null) || obj.source == missile.getSource())) {
                    continue;
                }
                float target_angle = VectorUtils.getAngle(missile.getLocation(), obj.getLocation()) - missile.getFacing();
                target_angle = Math.abs(CjyToolClass.normalizeAngle(target_angle));
                float dist = CjyToolClass.getDistanceSquared(missile.getLocation(), obj.getLocation());
                if (target_angle < angle && dist < range) {
                    angle = target_angle;
                    range = dist;
                    object = obj;
                }
            }
        }
        Vector2f loc = null;
        if (object != null) {
            key = object.getId();
            life = object.getLife();
            target = object.getTarget();
            loc = object.getLocation();
        } else {
            if (locked) {//remove indeed lock
                key = null;
                life = 0;
                target = null;
            } else {
                return targetloc;
            }
        }
        return loc;
    }

    @Override
    public void advance(float amount) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        // Without the data plugin no table exists, so the missile just keeps its last commands.
        if (missile.isFizzling() || missile.isFading() || dataplugin == null) {
            return;//if fizzling or fading next frame return.
        }
        missile.giveCommand(ShipCommand.ACCELERATE);
        // A negative life is left as it is, so a locked point expires here every frame until a new
        // entry resets life.
        if (life < 0) {
            if (locked) {//while life <0 and lock,remove indeed lock
                target = null;
                targetloc = null;
            }
        } else {
            life -= amount;
        }

        if (locked) {
            checkListTarget(dataplugin);
        }
        // A missing key also triggers the search, so an unlocked missile flying at its launch
        // point keeps looking for a table entry every frame.
        if (targetloc == null || key == null) {//验证获取到的新标靶是否在范围内
            targetloc = getNewTargetFromList(dataplugin);
            if (targetloc == null) {
                // Locking with no point means later frames drop any fallback and wait for a real
                // table entry.
                locked = true;
                return;
            }
        }

        // For example, a facing of 10 and a bearing of 35 give 25, which stays inside the cone; a
        // bearing of 45 gives 35 and drops a locked point.
        float target_angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), targetloc) - missile.getFacing());
        if (target_angle > ScaningAngle || target_angle < -ScaningAngle) {//判定是否丢失锁定
            if (locked) {
                targetloc = null;
            }
        } else if (target_angle < 3 && target_angle > -3) {//判定是否指向标靶
            if (!locked) {
                locked = true;//锁定
            }
        }

        if (targetloc == null) {
            return;//弹道锁定区间外
        }
        flytotarget(getTargetLoc());//过载飞控
    }

    /**
     * Turns an aim point into steering commands, leading a moving target when one is known and
     * otherwise treating the point as still.
     */
    void flytotarget(Vector2f Tlocation) {
        if (Tlocation == null) {
            return;
        }
        Vector2f TVelocity = new Vector2f();

        float distance = MathUtils.getDistance(Tlocation, missile.getLocation());
        if (target != null) {
            TVelocity = target.getVelocity();
        }
        float maxSpeed = missile.getMaxSpeed();
        //导弹本身速度
        Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
        // If velocity is less than half max velocity, use half max velocity in the direction of the missile's facing
        // This ensures all missiles have valid guidance
        if (calculationVelocity.lengthSquared() <= (maxSpeed * maxSpeed * 0.5f * 0.5f)) {
            if (calculationVelocity.lengthSquared() <= (maxSpeed * maxSpeed * 0.25f * 0.25f)) {
                calculationVelocity.set(maxSpeed * 0.5f, 0f);
                VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
            }
        }

        Vector2f guidedTarget = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(), Tlocation, TVelocity,
                0, Math.abs(25), 0, missile.getFacing(), maxSpeed, true);

        float velocityFacing = VectorUtils.getFacing(calculationVelocity);
        // Wanted velocity is pointing right at the target
        //根据目标的角位置校正当前航向
        //这是绝对角度
        float absoluteDistance = MathUtils.getShortestRotation(velocityFacing, VectorUtils.getAngle(missile.getLocation(), guidedTarget));
        //根据导弹当前朝向和目标的角位置，这是相对角度，但没有考虑到失重漂移，因此是不准确的
        float angularDistance = MathUtils.getShortestRotation(missile.getFacing(), VectorUtils.getAngle(missile.getLocation(), guidedTarget));

        // Drift compensation
        float compensationDifference = MathUtils.getShortestRotation(angularDistance, absoluteDistance);
        //按距离线性计算补偿因子，上限为1
        float compensationFactor = Math.min(1f, distance / 500f);
        // 完善失重漂移角度补偿，修正后的相对角度
        if (Math.abs(compensationDifference) <= 75f) {
            // For example, a facing error of 10, a velocity error of 30 and a factor of 0.5 give a
            // corrected error of 20. Differences over 75 degrees are left uncorrected.
            angularDistance += compensationFactor * compensationDifference;
        }

        float absDAng = Math.abs(angularDistance);
        // Thresholds shrink with distance: at 500 pixels or more the flag drops above 90 degrees
        // and returns at 30; near contact they approach 45 and 15.
        if ((aspectLocked) && (absDAng > 45f * compensationFactor + 45f)) {
            aspectLocked = false;
        }
        if ((!aspectLocked) && (absDAng <= 15f * compensationFactor + 15f)) {
            aspectLocked = true;
        }

        float as = missile.getAngularVelocity();

        // <0 means turning counterclockwise to facing right
        // >0 means turning clockwise to facing right
        // Handle turning
        antiClumpInterval.advance(Global.getCombatEngine().getElapsedInLastFrame());

        // Anti-clump is only checked occasionally or while its timer runs, and only when far from the target
        if ((!antiClumpInterval.intervalElapsed() && !(antiClumptimer > 0)) || !(distance > 500)) {
            // Turns toward the aim while the error exceeds angular speed squared over turn
            // acceleration, which is twice the angle needed to stop. Otherwise it counter-turns to
            // brake. For example, 60 degrees per second with an acceleration of 120 starts braking
            // at 30 degrees.
            if (absDAng > (as * as) / missile.getTurnAcceleration()) {
                missile.giveCommand(angularDistance < 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
            } else {
                missile.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT);
                float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
                //用posX方向补偿漂移角
                //目标绝对角度和现有角度相差
                float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
                // While braking, a travel direction more than 20 degrees off the facing is pushed
                // back with a strafe.
                if (Math.abs(MFlightCC) > 20) {
                    missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
                }
            }
        } else {
            //Anti Clump on
            if (antiClumptimer > 0) {
                // Only the turn is repeated each frame; the strafe is given only on the frame the
                // neighbour was found.
                antiClumptimer -= Global.getCombatEngine().getElapsedInLastFrame();
                if (antiClumptimerCommand != null) {
                    missile.giveCommand(antiClumptimerCommand);
                }
            } else {
                int dir = 0;
                MissileAPI msl = null;
                // Only missiles of the same spec and the same source count as neighbours; the
                // nearest one within 100 pixels is the one avoided. If there is none, this frame
                // gives no turn command.
                List<MissileAPI> msls = CombatUtils.getMissilesWithinRange(missile.getLocation(), ANTI_CLUMP_RANGE);
                float r = Float.MAX_VALUE;
                for (MissileAPI m : msls) {
                    if (m != null && m != missile
                            && m.getProjectileSpecId().contentEquals(missile.getProjectileSpecId())
                            && m.getSource() == missile.getSource()) {
                        float r_ = CjyToolClass.getDistanceSquared(missile.getLocation(), m.getLocation());
                        if (r_ < r) {
                            r = r_;
                            msl = m;
                        }

                    }
                }
                if (msl != null) {
                    //set anti-clump timer
                    antiClumptimer = 0.2f;
                    //turn away from it
                    float ang = CjyToolClass.normalizeAngle(VectorUtils.getAngle(missile.getLocation(), msl.getLocation()) - missile.getFacing());
                    // Negative relative angle (neighbour on the right) gives a left turn and strafe, otherwise right.
                    if (ang < 0) {
                        dir = 1;
                    } else {
                        dir = -1;
                    }
                    //Turn away and STRAFE away from it
                    if (dir < 0) {
                        missile.giveCommand(ShipCommand.TURN_RIGHT);
                        missile.giveCommand(ShipCommand.STRAFE_RIGHT);
                        antiClumptimerCommand = ShipCommand.TURN_RIGHT;
                    } else if (dir > 0) {
                        missile.giveCommand(ShipCommand.TURN_LEFT);
                        missile.giveCommand(ShipCommand.STRAFE_LEFT);
                        antiClumptimerCommand = ShipCommand.TURN_LEFT;
                    }
                }
            }
        }

        // Handle acceleration
        if ((aspectLocked) || (distance > 500)) {
            missile.giveCommand(ShipCommand.ACCELERATE);
        }

        // Once nearly on target, sideways drift above 20 degrees is strafed out so the travel
        // direction matches the facing.
        if (absDAng < 5) {
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            //用posX方向补偿漂移角
            //目标绝对角度和现有角度相差
            float MFlightCC = MathUtils.getShortestRotation(missile.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20) {
                missile.giveCommand(MFlightCC < 0 ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT);
            }
        }

        //带减速能力的气动制动
        if (absDAng < Math.abs(missile.getAngularVelocity()) * VELOCITY_DAMPING_FACTOR) {
            //Damp velocity for improved homing on target
            missile.setAngularVelocity(angularDistance / VELOCITY_DAMPING_FACTOR);
        }
    }

    /**
     * isTargetValid decides whether the launching ship's target gives a lead point. The target
     * field stays null either way, so no target velocity is used until a table entry supplies one.
     */
    private void assignMissileToShipTargetLocation(ShipAPI launchingShip) {
        if (isTargetValid(launchingShip.getShipTarget())) {
            setTargetlocAlt(launchingShip, launchingShip.getShipTarget());
            this.target = null;
        } else {
            this.targetloc = null;
            this.setTarget(null);
        }
    }

    void setTargetloc(Vector2f loc) {
        targetloc = loc;
    }

    /**
     * Passes an offset of about 0.34 times the current distance (the sine of 20 degrees) to
     * getInterceptTargetLoc as its first extra argument.
     */
    void setTargetlocAltBack(ShipAPI launcherAPI, ShipAPI target) {
        float distance = MathUtils.getDistance(target.getLocation(), missile.getLocation());
        float dis = distance * (float) Math.sin(Math.toRadians(Math.abs(20f)));
        targetloc = getInterceptTargetLoc(missile.getVelocity(), missile.getLocation(), target.getLocation(), target.getVelocity(),
                dis, 0, 0, missile.getFacing(), missile.getMaxSpeed(), true);
    }

    void setTargetlocAlt(ShipAPI launcherAPI, ShipAPI target) {

        // Targets slower than 10 units per second, stations and modules of stations are aimed at
        // where they are now.
        if (target.getVelocity().lengthSquared() < 100 || target.getVelocity() == null
                || target.isStation() || (target.getParentStation() != null && target.getParentStation().isStation())) {//不锁定停止不动的以及基地部分
            targetloc = target.getLocation();
            return;
        }
        float missilespeed = missile.getMaxSpeed();
        float dist = MathUtils.getDistance(missile, target);

        // Flight time at max speed, capped by max flight time. For example, 1200 pixels at 600
        // gives 2 seconds, so a target moving at 100 is led 200 pixels along its heading. Under
        // half a second no lead is used.
        float time = dist / missilespeed;
        time = Math.min(missile.getMaxFlightTime(), time);

        if (time < 0.5) {
            targetloc = target.getLocation();
        } else {
            targetloc = MathUtils.getPointOnCircumference(target.getLocation(), time * target.getVelocity().length(), VectorUtils.getFacing(target.getVelocity()));
        }

    }

    Vector2f getTargetLoc() {
        return this.targetloc;
    }

    /**
     * Only leads a known target when the source lacks the hull mod; otherwise the stored point is
     * returned unchanged.
     */
    Vector2f getTargetLocBackup() {
        if (getTarget() != null && !(missile.getSource() != null && missile.getSource().getVariant().hasHullMod("CTBNoLaserGuide"))) {
            // 640000 is 800 squared, so beyond 800 pixels the stored point is kept.
            if (CjyToolClass.getDistanceSquared(missile.getLocation(), targetloc) > 640000f) {
                return targetloc;
            }
            float distance = MathUtils.getDistance(target.getLocation(), missile.getLocation());
            //导弹本身速度
            Vector2f calculationVelocity = new Vector2f(missile.getVelocity());
            float maxSpeed = missile.getMaxSpeed();
            // If velocity is less than half max velocity, use half max velocity in the direction of the missile's facing
            // This ensures all missiles have valid guidance
            if (calculationVelocity.lengthSquared() <= (maxSpeed * maxSpeed * 0.5f * 0.5f)) {
                if (calculationVelocity.lengthSquared() <= (maxSpeed * maxSpeed * 0.25f * 0.25f)) {
                    calculationVelocity.set(maxSpeed * 0.5f, 0f);
                    VectorUtils.rotate(calculationVelocity, missile.getFacing(), calculationVelocity);
                } else {
                    calculationVelocity.scale(maxSpeed * 0.5f / calculationVelocity.length());
                }
            }

            Vector2f guidedTarget = interceptAdvanced(missile.getLocation(), calculationVelocity.length(),
                    missile.getAcceleration(), maxSpeed, target.getLocation(), target.getVelocity());
            // Fall back to a linear time-to-intercept estimation
            if (guidedTarget == null) {
                Vector2f projection = new Vector2f(target.getVelocity());
                // The added 1 keeps the divisor positive at zero speed. For example, 300 pixels at
                // 299 gives one second, so the point is one second of target velocity ahead of the
                // target.
                float scalar = distance / (calculationVelocity.length() + 1);
                projection.scale(scalar);
                guidedTarget = Vector2f.add(target.getLocation(), projection, null);
            }

            return guidedTarget;
        }
        return targetloc;
    }

}
