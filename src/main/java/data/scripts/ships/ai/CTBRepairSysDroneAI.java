/*
 * Flies a repair drone launched by a drone-launcher ship system. While the system's orders are
 * RECALL, every call goes to the wrapped original drone AI; otherwise advance runs a state machine
 * over DEFAULT, REPAIR, FINISH and RETURN. In DEFAULT the drone takes pending engine, weapon or
 * armor repair lists for its launcher from the shared checker in CjyToolClass and switches to
 * REPAIR when it has work and the launcher is not phased. Otherwise it flies under the original AI
 * and reports idleness into the launcher's custom data. REPAIR steers to one held target at a
 * time, tells the repair weapon's effect plugin what to fix and force-fires it when close and
 * aimed; FINISH drifts near the launcher for about a second before DEFAULT resumes.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.ai.system.drones.DroneAI;

import data.libs.CjyToolClass;
import data.scripts.weapons.CTBRepairDroneWeaponEveryFrameEffect;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBRepairSysDroneAI implements ShipAIPlugin {
    /**
     * Gates whether DEFAULT pulls new repair lists from the shared checker.
     */
    private boolean allowedcheck = true;
    /**
     * Radius around the launcher that counts as back in RETURN mode; it is squared before
     * comparison, so 60 means within 60 units.
     */
    private float MAX_DISTANCE = 60f;
    public void setMaxDistance(float dis){MAX_DISTANCE = dis;}
    /**
     * Seconds spent in FINISH; once it passes MoveReset (1 s) it is zeroed and the drone returns
     * to DEFAULT.
     */
    private float timermove = 0;
    private final float MoveReset = 1f;
    private final ShipAPI ship;
    /**
     * Pending armor cells as [x, y] indices into the launcher's armor grid; removal is by array
     * reference, which matches because nowarmor is only ever taken from this list.
     */
    private final List<int[]> ArmorList = new ArrayList<>();
    /**
     * Current armor cell, kept across frames until repaired so the random pick does not jump
     * between cells every frame.
     */
    private int[] nowarmor = null;
    private final List<WeaponAPI> WeaponList = new ArrayList<>();
    /**
     * Current weapon target, held until the weapon is no longer disabled.
     */
    private WeaponAPI nowweapon = null;
    private final List<ShipEngineControllerAPI.ShipEngineAPI> EngineList = new ArrayList<>();
    /**
     * Current engine target, held until it is back to 80% of its max hitpoints.
     */
    private ShipEngineControllerAPI.ShipEngineAPI nowengine = null;
    /**
     * Which list REPAIR is working on, chosen in engine, weapon, armor priority.
     */
    private CTBRepairDroneAI.REPAIRMode rmode = CTBRepairDroneAI.REPAIRMode.NOTHING;
    /**
     * Origin used with VectorUtils.getAngle to turn a velocity vector into a heading.
     */
    private static final Vector2f ZERO = new Vector2f();
    /**
     * Flags handed out by getAIFlags when the drone is not recalled.
     */
    private final ShipwideAIFlags flags = new ShipwideAIFlags();
    private CTBRepairDroneAI.AIMode aimode = CTBRepairDroneAI.AIMode.DEFAULT;
    private final DroneLauncherShipSystemAPI system;
    /**
     * Wrapped drone AI, used during RECALL and whenever DEFAULT has nothing to repair.
     */
    private final ShipAIPlugin OriginAI;
    private final ShipAPI launcher;

    /**
     * Takes effect on the next advance, since each frame runs only the branch of the mode it
     * started in.
     */
    void changemode(CTBRepairDroneAI.AIMode mode){
        aimode=mode;
    }

    CTBRepairDroneAI.AIMode getmode(){return aimode;}

   /**
    * Effect plugin of the repair weapon found in the constructor; if it stays null, advance hands
    * the drone to the default AI every frame.
    */
   private CTBRepairDroneWeaponEveryFrameEffect weaponeffect = null;
    /**
     * The repair weapon, force-fired one frame at a time while in range and aimed.
     */
    private WeaponAPI repairer = null;
    /**
     * Seconds of idle flight since the last repair start; compared against waitTime.
     */
    private float idletimer = 0;
    /**
     * Idle threshold in seconds, -1 until ReportIdle first sets it.
     */
    int waitTime = -1;
    /**
     * Custom data key on the launcher holding the idle flag.
     */
    private static final String IdleKey = "CTBReairDroneIdle";
    /**
     * The threshold is read once: the launcher system's max ammo when that is below
     * Integer.MAX_VALUE, else 2.
     */
    void ReportIdle(float amount){
        if(waitTime<0){
            if(launcher!=null&&launcher.getSystem()!=null&&launcher.getSystem().getMaxAmmo()<Integer.MAX_VALUE){
                waitTime = launcher.getSystem().getMaxAmmo();
            }else waitTime=2;
        }
        // With max ammo 3, the launcher is flagged idle after about 3 s of idling, the timer drops
        // to about 1, and the flag is written again every 2 s after that until a repair resets the
        // timer.
        if(idletimer<waitTime)idletimer+=amount;else {
            setIdle(launcher,true);
            idletimer-=2f;
        }
    }
    /**
     * Within this class it is only called by ReportIdle with true.
     */
    public static void setIdle(ShipAPI ship,boolean b){
        ship.setCustomData(IdleKey,b);
    }
    public static boolean getIdle(ShipAPI ship){
        // Only an actual Boolean.TRUE counts; a missing key, false or any non-Boolean value gives
        // false.
        if(ship.getCustomData()!=null&&Boolean.TRUE.equals(ship.getCustomData().get(IdleKey)))return true;
        return false;
    }
    @Override
    public void advance(float amount) {
        // Checked first so a recall is handled entirely by the original AI, before the pause and
        // launcher checks below.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.advance(amount);
            return;
        }

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || engine.isPaused()) return;
        // A drone whose launcher is dead or no longer in play destroys itself.
        if (launcher == null || !launcher.isAlive() || !engine.isEntityInPlay(launcher)) {
            suicide(engine, ship);
            return;
        }
        // Without the system or the repair weapon's effect the drone cannot repair, so the idle
        // timer is cleared and the engine's default AI is restored.
        if (system == null || weaponeffect == null) {
            idletimer = 0;
            ship.resetDefaultAI();
            return;
        }

        if (aimode == CTBRepairDroneAI.AIMode.DEFAULT) {
            // Reset each frame so rmode reflects only the lists held this frame.
            rmode = CTBRepairDroneAI.REPAIRMode.NOTHING;

            if (allowedcheck ) {
                // 按ENGINE，WEAPON，ARMOR顺序检查
                if (rmode == CTBRepairDroneAI.REPAIRMode.NOTHING) {
                    // A list is refilled only when empty, and the checker's entry is removed after
                    // copying, so a reported batch goes to the first drone of this launcher that
                    // reads it.
                    if(EngineList.isEmpty()&&CjyToolClass.getArmorRepairChecker().needRepairEngine.containsKey(launcher)){
                        EngineList.addAll(CjyToolClass.getArmorRepairChecker().needRepairEngine.get(launcher));
                        CjyToolClass.getArmorRepairChecker().needRepairEngine.remove(launcher);
                    }
                    // Once engines have work, weapons and armor are not examined this frame.
                    if (!EngineList.isEmpty()) {
                        rmode = CTBRepairDroneAI.REPAIRMode.ENGINE;
                    }
                }
                if (rmode == CTBRepairDroneAI.REPAIRMode.NOTHING) {
                    if(WeaponList.isEmpty()&&CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(launcher)){
                        WeaponList.addAll(CjyToolClass.getArmorRepairChecker().needRepairWeapon.get(launcher));
                        CjyToolClass.getArmorRepairChecker().needRepairWeapon.remove(launcher);
                    }
                    if (!WeaponList.isEmpty()) {
                        rmode = CTBRepairDroneAI.REPAIRMode.WEAPON;
                    }
                }
                if (rmode == CTBRepairDroneAI.REPAIRMode.NOTHING) {
                    if(ArmorList.isEmpty()&&CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(launcher)){
                        ArmorList.addAll(CjyToolClass.getArmorRepairChecker().needRepairArmor.get(launcher));
                        CjyToolClass.getArmorRepairChecker().needRepairArmor.remove(launcher);
                    }
                    if (!ArmorList.isEmpty()) {
                        rmode = CTBRepairDroneAI.REPAIRMode.ARMOR;
                    }
                }
            }


            // Repair starts only when the launcher is not phased; while phased the pulled lists
            // are kept and the original AI flies the drone.
            if (!CjyToolClass.isReallyPhased(launcher) && rmode != CTBRepairDroneAI.REPAIRMode.NOTHING) {
                changemode(CTBRepairDroneAI.AIMode.REPAIR);
                idletimer = 0;
            } else {
                OriginAI.advance(amount);
                ReportIdle(amount);
            }

        } else if (aimode == CTBRepairDroneAI.AIMode.REPAIR) {

            // Priority is recomputed each frame from the lists already held; no new batches are
            // pulled while in REPAIR.
            if (!EngineList.isEmpty()) rmode = CTBRepairDroneAI.REPAIRMode.ENGINE;
            else if (!WeaponList.isEmpty()) rmode = CTBRepairDroneAI.REPAIRMode.WEAPON;
            else if (!ArmorList.isEmpty()) rmode = CTBRepairDroneAI.REPAIRMode.ARMOR;
            else {
                aimode = CTBRepairDroneAI.AIMode.DEFAULT;
                return;
            }

            if (rmode == CTBRepairDroneAI.REPAIRMode.ENGINE) {
                if (!EngineList.isEmpty()) {
                    // For a list of size n, i falls in 0..n-1; the next line clamps it to the last
                    // index. The pick is used only when no engine is held.
                    int i = (int) (Math.random() * EngineList.size());
                    if (i == EngineList.size()) i--;
                    if (nowengine == null) nowengine = EngineList.get(i);
                    if (nowengine != null) {
                        // 1600 is 40 squared, so within 40 units the effect gets the engine, and
                        // the weapon fires only while the drone faces within 10 degrees of it and
                        // the launcher is not phased.
                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), nowengine.getLocation()) < 1600f) {
                            if (weaponeffect != null) {
                                weaponeffect.SetEngine(rmode, nowengine,launcher);
                            }
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), nowengine.getLocation()));
                            if (Math.abs(angularDistance) < 10&&!launcher.isPhased())repairer.setForceFireOneFrame(true);
                        }
                        flytotargetAlt(nowengine.getLocation(), true, 50f);
                        // An engine counts as repaired at 80% of its max hitpoints; a max of 1000
                        // clears it at 800.
                        if (nowengine.getHitpoints() >= nowengine.getMaxHitpoints() * 0.8f) {
                            EngineList.remove(nowengine);
                            nowengine = null;
                        }
                    }
                }
                // An empty list sends the drone to FINISH, not straight back to DEFAULT.
                if (EngineList.isEmpty()) changemode(CTBRepairDroneAI.AIMode.FINISH);
            } else if (rmode == CTBRepairDroneAI.REPAIRMode.WEAPON) {
                if (!WeaponList.isEmpty()) {
                    int i = (int) (Math.random() * WeaponList.size());
                    if (i == WeaponList.size()) i--;
                    if (nowweapon == null) nowweapon = WeaponList.get(i);
                    if (nowweapon != null) {
                        // 625 is 25 squared, a closer range than the 40 units used for engines.
                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), nowweapon.getLocation()) < 625) {
                            if (weaponeffect != null) {
                                weaponeffect.SetWeapon(rmode, nowweapon,launcher);
                            }
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), nowweapon.getLocation()));
                            if (Math.abs(angularDistance) < 10)repairer.setForceFireOneFrame(true);
                        }
                        flytotargetAlt(nowweapon.getLocation(), true, 50f);
                        // A weapon leaves the list as soon as it is no longer disabled.
                        if (!nowweapon.isDisabled()) {
                            WeaponList.remove(nowweapon);
                            nowweapon = null;
                        }
                    }
                }
                if (WeaponList.isEmpty()) changemode(CTBRepairDroneAI.AIMode.FINISH);
            } else if (rmode == CTBRepairDroneAI.REPAIRMode.ARMOR) {

                // Cell coordinates in ArmorList are resolved to world positions through the
                // launcher's grid each frame, so the target follows the moving launcher.
                ArmorGridAPI grid = launcher.getArmorGrid();
                if (!ArmorList.isEmpty()) {
                    int i = (int) (Math.random() * ArmorList.size());
                    if (i == ArmorList.size()) i--;
                    if (nowarmor == null) nowarmor = ArmorList.get(i);
                    if (nowarmor != null) {
                        Vector2f loc = grid.getLocation(nowarmor[0], nowarmor[1]);

                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), loc) < 625) {

                            if (weaponeffect != null) {
                                weaponeffect.SetArmor(rmode, nowarmor,launcher);
                            }
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), loc));
                            if (Math.abs(angularDistance) < 10)repairer.setForceFireOneFrame(true);
                        }
                        flytotargetAlt(loc, true, 50f);
                        // Strictly above 80% of the cell maximum; a cell max of 100 clears only
                        // above 80.
                        if (grid.getArmorValue(nowarmor[0], nowarmor[1]) > grid.getMaxArmorInCell() * 0.8f) {
                            ArmorList.remove(nowarmor);
                            nowarmor = null;
                        }
                    }
                }
                if (ArmorList.isEmpty()) changemode(CTBRepairDroneAI.AIMode.FINISH);
            }

        } else if (aimode == CTBRepairDroneAI.AIMode.RETURN) {
            // Flies to the launcher at full thrust until within MAX_DISTANCE, then resumes
            // DEFAULT.
            if (CjyToolClass.getDistanceSquared(ship.getLocation(), launcher.getLocation()) > MAX_DISTANCE * MAX_DISTANCE) {
                flytotarget(launcher.getLocation(), false);
            } else {
                changemode(CTBRepairDroneAI.AIMode.DEFAULT);
            }
        } else if (aimode == CTBRepairDroneAI.AIMode.FINISH) {
            // FINISH lasts just over MoveReset seconds before DEFAULT.
            timermove += amount;
            if (timermove > MoveReset) {
                timermove = 0;
                changemode(CTBRepairDroneAI.AIMode.DEFAULT);

            } else {
                // A new random point 0..100 units from the launcher, on the ray from the launcher
                // toward the drone, is picked every frame, so the drone hovers on its own side.
                flytotarget(MathUtils.getPoint(launcher.getLocation(), (float) Math.random() * 100f, VectorUtils.getAngle(launcher.getLocation(), ship.getLocation())), false);
            }
        }

    }


    /**
     * Turns toward the target with angular braking, strafes to cancel sideways drift, then either
     * thrusts forward or brakes depending on deacc.
     */
    void flytotarget(Vector2f Tlocation, boolean deacc) {

        if (Tlocation == null) return;
        float as = ship.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed = ship.getMaxSpeed();

        // 奔驰状态实时更改
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());

        // Below half max speed the reference velocity is changed: with max 200, speed 40 (under
        // 50) becomes 100 along the facing, so no drift strafe follows; speed 80 is rescaled to
        // 100 with its direction kept.
        if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.5f * 0.5f) {
            if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.25f * 0.25f) {
                calculationVelocity.set(Maxspeed * 0.5f, 0);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed * 0.5f / calculationVelocity.length());
            }
        }
        // as²/turnAcceleration is twice the angle needed to stop the current spin, so turning
        // toward the target continues only while the remaining angle exceeds that margin.
        if (absDAng > ((as * as)) / ship.getTurnAcceleration()) {
            ship.giveCommand(angularDistance < 0.0F ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);
        } else {
            // Commands the turn opposite to the current spin, matching the sign mapping above, so
            // the rotation is braked near the target heading.
            ship.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);

            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);

            // A heading more than 20 degrees off the facing is drifting sideways; strafing toward
            // the other side counters it.
            if (Math.abs(MFlightCC) > 20f) {
                ship.giveCommand(MFlightCC < 0.0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation,1);
            }
        }

        // Without deacc the drone always thrusts; with it, it brakes whenever moving at all.
        if (!deacc) {
            ship.giveCommand(ShipCommand.ACCELERATE, Tlocation,1);
        } else if (ship.getVelocity().lengthSquared() > 0) ship.giveCommand(ShipCommand.DECELERATE, Tlocation,1);

    }

    /**
     * Steering used for repair approach: like flytotarget but with tighter drift correction, a
     * turn-rate snap near the target heading, and a stop decision based on speed relative to the
     * launcher.
     */
    void flytotargetAlt(Vector2f Tlocation, boolean deacc, float closerange) {
        if (Tlocation == null)return;
        float as = ship.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed = ship.getMaxSpeed();

        // 奔驰状态实时更改
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());

        if (calculationVelocity.length() <= Maxspeed * 0.5f) {
            if (calculationVelocity.length() <= Maxspeed * 0.25f) {
                calculationVelocity.set(Maxspeed * 0.5f, 0);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed * 0.5f / calculationVelocity.length());
            }
        }

        if (absDAng > ((as * as)) / ship.getTurnAcceleration()) {
            ship.giveCommand(angularDistance < 0.0F ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);
        } else {
            ship.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);

            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);


            // Drift correction here triggers at 5 degrees instead of 20.
            if (Math.abs(MFlightCC) > 5f) {
                ship.giveCommand(MFlightCC < 0.0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation,1);
            }

        }


        // When already aimed within 5 degrees, drift over 20 degrees is also strafed against, even
        // if the branch above was the turning one.
        if (absDAng < 5f) {

            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20f) {
                ship.giveCommand(MFlightCC < 0.0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, null,0);
            }
        }

        // If the current spin would cover the remaining angle in under 0.1 s, the turn rate is set
        // to close it in exactly 0.1 s: 2 degrees left at 30 deg/s becomes 20 deg/s.
        if (absDAng < Math.abs(ship.getAngularVelocity()) * 0.1) {
            ship.setAngularVelocity(angularDistance / 0.1f);
        }


        float dac =ship.getDeceleration();

        boolean stop = false;
        Vector2f vel = new Vector2f(ship.getVelocity());
        float speed = vel.length();

        if (deacc) {
            if (launcher != null) {
                vel.setX(vel.getX() - launcher.getVelocity().getX());
                vel.setY(vel.getY() - launcher.getVelocity().getY());
                // Speed relative to the launcher, taken as the larger of 80% of its magnitude and
                // the projection value from CjyToolClass.
                speed = Math.max(vel.length()*0.8f,CjyToolClass.projectionMagnitude(vel,launcher.getVelocity()));
            }
            // Floored at 0.1 so the divisions below never divide by zero.
            speed=Math.max(0.1f,speed);
            // Stops when covering half the distance takes less time than braking: distance 100 and
            // deceleration 100 give 1 s vs 0.5 s at speed 50 (no stop), but 0.5 s vs 1 s at speed
            // 100 (stop); within 10 units always stops.
            stop = (MathUtils.getDistance(ship, Tlocation ) *0.5f/ speed) < speed / dac  || MathUtils.getDistance(ship, Tlocation ) < 10f;
        }

        if (stop&&speed>0) {
            if (deacc) ship.giveCommand(ShipCommand.DECELERATE, Tlocation,1);
        } else if (absDAng < Math.min(60 * (MathUtils.getDistance(ship, Tlocation) / 300f), 90)) {
            if (Math.abs(ship.getFacing() - VectorUtils.getFacing(ship.getVelocity())) > 5f || (ship.getVelocity().length() < Maxspeed && !stop))
                ship.giveCommand(ShipCommand.ACCELERATE, Tlocation,1);
        } else if (absDAng > Math.min(60 * (closerange / MathUtils.getDistance(ship, Tlocation)) + 90, 170)) {
            ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation,1);
        } else {
            if (deacc) ship.giveCommand(ShipCommand.DECELERATE, Tlocation,1);
        }

    }
    /**
     * Same steering as flytotarget with a stop check, optionally aiming at an intercept point when
     * the target's velocity is given.
     */
    void flytotargetAltV2(Vector2f Tlocation, Vector2f TVelocity, boolean deacc, float closerange) {
        if (Tlocation == null)return;
        if(TVelocity!=null){
            // The intercept point is computed by CjyToolClass from the target's velocity,
            // replacing the raw target location.
            Tlocation=CjyToolClass.getInterceptTargetLocSimple(TVelocity.length(),ship.getLocation(), Tlocation,TVelocity,0);
        }
        float as = ship.getAngularVelocity();
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        float absDAng = Math.abs(angularDistance);
        float Maxspeed = ship.getMaxSpeed();

        // 奔驰状态实时更改
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());

        if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.5f * 0.5f) {
            if (calculationVelocity.lengthSquared() <= Maxspeed * Maxspeed * 0.25f * 0.25f) {
                calculationVelocity.set(Maxspeed * 0.5f, 0);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed * 0.5f / calculationVelocity.length());
            }
        }

        if (absDAng > ((as * as)) / ship.getTurnAcceleration()) {
            ship.giveCommand(angularDistance < 0.0F ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);
        } else {
            ship.giveCommand(as > 0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation,1);

            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);


            if (Math.abs(MFlightCC) > 20f) {
                ship.giveCommand(MFlightCC < 0.0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation,1);
            }
        }

        float dac =ship.getDeceleration();

        boolean stop = false;
        Vector2f vel = new Vector2f(ship.getVelocity().getX(),ship.getVelocity().getY());

        if (deacc) {
            if (launcher != null) {

                vel.setX(vel.getX() - launcher.getVelocity().getX());
                vel.setY(vel.getY() - launcher.getVelocity().getY());
            }
            // Stops when distance plus 30 is below relative speed over deceleration, or within 20
            // units: relative speed 200 and deceleration 2 give 100, so at 50 units (80 < 100) it
            // stops.
            stop =  MathUtils.getDistance(ship, Tlocation )+30f < vel.length() / dac  || MathUtils.getDistance(ship, Tlocation ) < 20f;
        }

        // No braking is commanded when the relative velocity is exactly zero.
        if (stop&&vel.lengthSquared()>0) {
            if (deacc) ship.giveCommand(ShipCommand.DECELERATE, Tlocation,1);
        } else if (absDAng < Math.min(60 * (MathUtils.getDistance(ship, Tlocation) / 300f), 90)) {
            if (Math.abs(ship.getFacing() - VectorUtils.getFacing(ship.getVelocity())) > 5f || (ship.getVelocity().length() < Maxspeed && !stop))
                ship.giveCommand(ShipCommand.ACCELERATE, Tlocation,1);
        } else if (absDAng > Math.min(60 * (closerange / MathUtils.getDistance(ship, Tlocation)) + 90, 170)) {
            ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation,1);
        } else {
            if (deacc) ship.giveCommand(ShipCommand.DECELERATE, Tlocation,1);
        }

    }
    /**
     * Called from advance each frame while the launcher is dead or out of play.
     */
    void suicide(CombatEngineAPI engineAPI, ShipAPI ship) {
        float damage = ship.getMaxHitpoints() * 2f;  //200% HP suicide bomb
        engineAPI.applyDamage(ship, ship.getLocation(), damage, DamageType.HIGH_EXPLOSIVE, 0, true, false, null);
    }

    /**
     * Finds the repair weapon, keeps the system, the original AI and the launcher, and marks the
     * drone's custom data.
     */
    public CTBRepairSysDroneAI(ShipAPI ship, ShipAPI mothership, DroneLauncherShipSystemAPI system, DroneAI OriginAI) {
        this.ship = ship;
        List<WeaponAPI> slots = ship.getAllWeapons();
        for (WeaponAPI tmp : slots) {
            // Matches the first weapon whose slot id contains "RS 001"; its effect plugin must be
            // a CTBRepairDroneWeaponEveryFrameEffect or the cast throws.
            if (tmp!=null&&tmp.getSlot().getId().contains("RS 001")) {
                weaponeffect = (CTBRepairDroneWeaponEveryFrameEffect) tmp.getEffectPlugin();
                repairer = tmp;
                break;
            }
        }
        this.system = system;
        this.OriginAI = OriginAI;
        this.launcher = mothership;
        // Sets the boolean custom flag "AGC_doNotReplaceShipAI" on the drone.
        ship.setCustomData("AGC_doNotReplaceShipAI", true);
    }

    @Override
    public void setDoNotFireDelay(float amount) {
        // Passed to the original AI only during RECALL; otherwise ignored.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.setDoNotFireDelay(amount);
        }
    }

    @Override
    public void forceCircumstanceEvaluation() {
        // Passed to the original AI only during RECALL; otherwise ignored.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.forceCircumstanceEvaluation();
        }
    }

    @Override
    public boolean needsRefit() {
        // Only the recalled original AI can request a refit.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.needsRefit();
        }
        // Outside RECALL the drone never asks for a refit.
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        // During RECALL the original AI's flags are used, otherwise this class's own set.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.getAIFlags();
        }
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
        // Passed to the original AI only during RECALL; otherwise ignored.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            OriginAI.cancelCurrentManeuver();
        }
    }

    @Override
    public ShipAIConfig getConfig() {
        // Outside RECALL this plugin offers no config and returns null.
        if (system != null && system.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) {
            return OriginAI.getConfig();
        }
        return null;
    }
}
