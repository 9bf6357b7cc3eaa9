/*
 * Drives a repair drone each combat frame through a four-state machine. DEFAULT polls a shared
 * checker for damaged engines, weapons or armour cells on the target ship, and REPAIR flies to one
 * part and fires the drone's tool at it. RETURN flies back inside MAX_DISTANCE, and FINISH drifts
 * near the target for MoveReset seconds before going back to DEFAULT. The target is set through
 * setNewTargetShip, falling back to the launcher's ship and then to the nearest living non-fighter
 * ally. Repairs start only after setWork(true) or once the launcher is gone; losing both target
 * and launcher, or running out of life, starts repeated self-damage.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBGenericDroneLauncher;
import data.scripts.weapons.CTBRepairDroneWeaponEveryFrameEffect;

import java.util.ArrayList;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Keeps per-drone state, so each instance serves one drone ship. Repair lists are copied out of
 * the checker's maps and the map entry is then removed, so the first drone to read a ship's entry
 * claims that whole batch of parts.
 */
public class CTBRepairDroneAI implements ShipAIPlugin {
    /**
     * Gate set by setWork; while false, DEFAULT never takes a repair job and only idles or
     * returns.
     */
    private boolean allowedcheck=false;

    public enum AIMode{
        DEFAULT,
        REPAIR,
        RETURN,
        FINISH
    }
    /**
     * Declared in the priority order used by DEFAULT and REPAIR: engines first, then weapons, then
     * armour.
     */
    public enum REPAIRMode{
        ENGINE,
        WEAPON,
        ARMOR,
        NOTHING
    }
    /**
     * Idle radius around the target, compared squared. setNewTargetShip overwrites it with half
     * the target's shield radius, e.g. 200 gives 100, so a drone beyond 100 units switches to
     * RETURN.
     */
    private float MAX_DISTANCE = 60F;
    public void setMaxDistance(float dis){
        MAX_DISTANCE=dis;
    }
    /**
     * Accumulates frame time only in FINISH; once it passes MoveReset (1 s) it is zeroed and the
     * mode goes back to DEFAULT.
     */
    private float timermove =0f;
    private final float MoveReset =1f;
    /**
     * Seconds left; drained only while the launcher is missing or its ship is dead, and below zero
     * the drone starts suicide.
     */
    private float life=60f;


    private final ShipAPI ship;
    //做出的修理决定,局部变量
    private final List<int[]> ArmorList =new ArrayList<>();
    /**
     * Armour cell as [x, y] grid indices, picked from ArmorList and kept until that cell rises
     * above 80% of the per-cell maximum.
     */
    private int[] nowarmor=null;
    private final List<WeaponAPI> WeaponList =new ArrayList<>();
    /**
     * Current engine job; like nowweapon and nowarmor it stays fixed across frames until done, so
     * the random pick in REPAIR only applies when it is null.
     */
    private ShipEngineControllerAPI.ShipEngineAPI nowengine =null;
    private WeaponAPI nowweapon=null;
    private final List<ShipEngineControllerAPI.ShipEngineAPI> EngineList =new ArrayList<>();

    private AIMode aimode=AIMode.DEFAULT;
    void changemode(AIMode mode){
        aimode=mode;
    }
    AIMode getmode(){
        return aimode;
    }
    private REPAIRMode rmode=REPAIRMode.NOTHING;

    private ShipAPI TargetShip =null;
    private WeaponAPI Launcher =null;
    /**
     * A null or dead ship is ignored and the previous target, with its MAX_DISTANCE, is kept.
     */
    public void setNewTargetShip(ShipAPI ship){
        if(ship!=null && ship.isAlive()) {
            TargetShip = ship;
            setMaxDistance(ship.getShieldRadiusEvenIfNoShield()*0.5f);
        }
    }
    public void setNewLauncher(WeaponAPI weapon){
        Launcher=weapon;
    }
    public void setLife(float life){
        this.life=life;
    }
    /**
     * Clears the field as a side effect when the target died or became a hulk, so later reads of
     * TargetShip see null.
     */
    public ShipAPI GetTargetShip(){
        if(TargetShip!=null&&(!TargetShip.isAlive()|| TargetShip.isHulk())) TargetShip=null;
        return TargetShip;
    }
    /**
     * Clears the field once the launcher's ship is gone or dead, so later null checks on Launcher
     * treat the drone as orphaned.
     */
    public WeaponAPI GetLauncher(){
        if(Launcher!=null && Launcher.getShip()!=null && Launcher.getShip().isAlive()) return Launcher;
        Launcher=null;
        return null;
    }
    public CTBRepairDroneAI(ShipAPI ship) {
        this.ship = ship;
        this.ship.setCustomData("AGC_doNotReplaceShipAI", true);
    }
    /**
     * Origin used to take the angle of a velocity vector; shared by every instance, so it must
     * never be written to.
     */
    private static final Vector2f ZERO = new Vector2f();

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

    @Override
    public ShipAIConfig getConfig() {
        return null;
    }

    private final ShipwideAIFlags flags = new ShipwideAIFlags();
    private boolean suicide_started=false;
    /**
     * Starts at a random value in [0, 0.25), so drones created on the same frame reach their first
     * poll on different frames.
     */
    private float checkDelay =(float)(Math.random())*0.25f;
    @Override
    public void advance(float amount) {

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || engine.isPaused()) {
            return;
        }
        // Once started, suicide is repeated every unpaused frame and nothing else runs.
        if (suicide_started){
            suicide(engine,ship);
            return;
        }
        // With no launcher, life drains and work is switched on, so an orphaned drone repairs on
        // its own until life runs out.
        if ((Launcher==null || !Launcher.getShip().isAlive())){
            life-=amount;
            if(!isWorking()) setWork(true);
        }
        // When the target is gone, ReportIdle drops the current jobs and, if a launcher object
        // exists, points TargetShip at its ship; the branch below then picks a new target.
        if (GetTargetShip()==null){
            ReportIdle(TargetShip);
            //假如TargetShip仍然为空尝试判断
            if(Launcher!=null&&Launcher.getShip().isAlive())
                setNewTargetShip(Launcher.getShip());
            else{
                // Nearest living non-fighter ally by squared distance. The start value 999999 is a
                // squared distance, so allies farther than about 1000 units are never chosen; if
                // none qualify, the null passed on leaves the target empty.
                List<ShipAPI> friends = AIUtils.getAlliesOnMap(ship);
                float range=999999f;
                ShipAPI bestfriend=null;
                for (ShipAPI friend : friends) {
                    if (friend == null || friend.getHullSize()==ShipAPI.HullSize.FIGHTER||!friend.isAlive()) continue;
                    float range_ = CjyToolClass.getDistanceSquared(ship.getLocation(),friend.getLocation());
                    if (range>range_) {
                        range=range_;
                        bestfriend=friend;
                    }
                }
                setNewTargetShip(bestfriend);
            }
        }

        // Reads as life<0 OR (no living target AND no living launcher), so either case alone
        // starts suicide.
        if (life<0||(TargetShip==null || !TargetShip.isAlive()) && (Launcher==null ||!Launcher.getShip().isAlive())){
            suicide_started=true;
            suicide(engine,ship);
            return;
        }

        // Finds the drone's own tool by slot id and casts its effect plugin. If no slot matches,
        // weaponeffect stays null: the Set* calls are skipped, but FIRE commands are still given.
        CTBRepairDroneWeaponEveryFrameEffect weaponeffect=null;
        List<WeaponAPI> slots = ship.getAllWeapons();
        for(WeaponAPI tmp:slots){
            if (tmp==null) continue;
            if(tmp.getSlot().getId().contains("RS 001")){
                weaponeffect=(CTBRepairDroneWeaponEveryFrameEffect) tmp.getEffectPlugin();
                break;
            }
        }
        if(aimode==AIMode.DEFAULT){
            rmode=REPAIRMode.NOTHING;
            // Polls for jobs only once checkDelay exceeds 0.25 s; on other frames it just
            // accumulates frame time.
            if(checkDelay>0.25){
                checkDelay =0f;
                if(allowedcheck){//由系统控制允许工作
                    //尝试寻找一个修理任务
                    //优先寻找引擎
                    if(rmode==REPAIRMode.NOTHING){
                        // A list is refilled only when empty, and removing the map entry
                        // afterwards hands that batch to this drone alone until the checker adds
                        // the ship again.
                        if (EngineList.isEmpty() && CjyToolClass.getArmorRepairChecker().needRepairEngine.containsKey(TargetShip)){
                            EngineList.addAll(CjyToolClass.getArmorRepairChecker().needRepairEngine.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairEngine.remove(TargetShip);
                        }
                        if(!EngineList.isEmpty()) rmode=REPAIRMode.ENGINE;
                    }
                    //接着寻找损坏的武器
                    if(rmode==REPAIRMode.NOTHING){
                        if (WeaponList.isEmpty() && CjyToolClass.getArmorRepairChecker().needRepairWeapon.containsKey(TargetShip)){
                            WeaponList.addAll(CjyToolClass.getArmorRepairChecker().needRepairWeapon.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairWeapon.remove(TargetShip);
                        }
                        if(!WeaponList.isEmpty()) rmode=REPAIRMode.WEAPON;
                    }
                    //最后寻找可修复装甲
                    if(rmode==REPAIRMode.NOTHING){
                        if (ArmorList.isEmpty() && CjyToolClass.getArmorRepairChecker().needRepairArmor.containsKey(TargetShip)){
                            ArmorList.addAll(CjyToolClass.getArmorRepairChecker().needRepairArmor.get(TargetShip));
                            CjyToolClass.getArmorRepairChecker().needRepairArmor.remove(TargetShip);
                        }
                        if(!ArmorList.isEmpty()) rmode=REPAIRMode.ARMOR;
                    }
                }
                // A phased target blocks repair even when a job was found; the lists stay filled
                // and REPAIR starts on a later poll.
                if(!CjyToolClass.isReallyPhased(TargetShip) && rmode!=REPAIRMode.NOTHING) {
                    //找到修复目标,着手修理
                    changemode(AIMode.REPAIR);
                    return;
                }
                // Reached when no job was picked or the target is phased; the reset also empties
                // any lists just taken from the checker.
                ReportIdle(TargetShip);
                if (CjyToolClass.getDistanceSquared(TargetShip.getLocation(), ship.getLocation()) > MAX_DISTANCE*MAX_DISTANCE){
                    changemode(AIMode.RETURN);
                }
            }
            else checkDelay +=amount;
        }
        else if(aimode==AIMode.REPAIR){
            // Leaving by FINISH rather than DEFAULT makes the drone drift for a second before
            // polling again.
            if (TargetShip==null||!TargetShip.isAlive()||CjyToolClass.isReallyPhased(TargetShip)){
                changemode(AIMode.FINISH);
                return;
            }

            // Priority is rechecked each frame, so an engine added while a weapon is being fixed
            // takes over; with all lists empty it drops straight to DEFAULT.
            if (!EngineList.isEmpty()) rmode=REPAIRMode.ENGINE;
            else if(!WeaponList.isEmpty()) rmode=REPAIRMode.WEAPON;
            else if(!ArmorList.isEmpty()) rmode=REPAIRMode.ARMOR;
            else {
                aimode=AIMode.DEFAULT;
                return;
            }

            if (rmode==REPAIRMode.ENGINE){
                if(!EngineList.isEmpty()){
                    // Math.random() is below 1, so i already falls in 0..size-1 (size 3 gives 0, 1
                    // or 2); the decrement only guards the upper edge.
                    int i=(int) (Math.random()*EngineList.size());
                    if(i==EngineList.size()) i--;
                    if (nowengine==null) nowengine=EngineList.get(i);
                    if (nowengine!=null) {
                        // 1600 is 40 squared: the tool is aimed at engines from within 40 units,
                        // while weapons and armour use 900, i.e. 30 units.
                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), nowengine.getLocation()) < 1600f) {
                            if (weaponeffect!=null) weaponeffect.SetEngine(rmode,nowengine,TargetShip);
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), nowengine.getLocation()));
                            // Fires only when the nose is within 10 degrees of the part; the
                            // engine case also waits while the target is phased.
                            if(Math.abs(angularDistance)<10f && !TargetShip.isPhased()) {
                                ship.giveCommand(ShipCommand.FIRE, nowengine.getLocation(), 1);
                            }
                        }
                        // Braking is on, so the drone slows to a stop at the part instead of
                        // overshooting it.
                        flytotargetAlt(nowengine.getLocation(),true,50f);
                        // An engine counts as done at 80% hitpoints, e.g. 400 of 500; the next
                        // frame then picks a new random engine.
                        if(nowengine.getHitpoints()>=nowengine.getMaxHitpoints()*0.8f){
                            EngineList.remove(nowengine);
                            nowengine=null;
                        }
                    }
                }
                // FINISH is entered only when the whole batch is done; a half-done list keeps the
                // drone in REPAIR.
                if(EngineList.isEmpty()) changemode(AIMode.FINISH);
            }
            else if (rmode==REPAIRMode.WEAPON){
                if(!WeaponList.isEmpty()){
                    int i=(int) (Math.random()*WeaponList.size());
                    if(i==WeaponList.size()) i--;
                    if (nowweapon==null) nowweapon=WeaponList.get(i);
                    if (nowweapon!=null) {
                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), nowweapon.getLocation()) < 900f) {
                            if (weaponeffect!=null) weaponeffect.SetWeapon(rmode,nowweapon,TargetShip);
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), nowweapon.getLocation()));
                            if(Math.abs(angularDistance)<10f) {
                                ship.giveCommand(ShipCommand.FIRE, nowweapon.getLocation(), 1);
                            }
                        }
                        flytotargetAlt(nowweapon.getLocation(),true,50f);
                        // A weapon is done as soon as it is no longer disabled, regardless of its
                        // hitpoints.
                        if(!nowweapon.isDisabled()){
                            WeaponList.remove(nowweapon);
                            nowweapon=null;
                        }
                    }
                }
                if(WeaponList.isEmpty()) changemode(AIMode.FINISH);
            }
            else if (rmode==REPAIRMode.ARMOR) {
                ArmorGridAPI grid = TargetShip.getArmorGrid();
                if (!ArmorList.isEmpty()) {
                    int i = (int) (Math.random() * ArmorList.size());
                    if (i == ArmorList.size()) i--;
                    if (nowarmor == null) nowarmor = ArmorList.get(i);
                    if (nowarmor != null) {
                        // World position of the cell, recomputed every frame so it follows the
                        // moving, turning target.
                        Vector2f loc=grid.getLocation(nowarmor[0],nowarmor[1]);
                        if (CjyToolClass.getDistanceSquared(ship.getLocation(), loc) < 900f) {
                            if (weaponeffect!=null) weaponeffect.SetArmor(rmode,nowarmor,TargetShip);
                            float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), loc));
                            if(Math.abs(angularDistance)<10f) {
                                ship.giveCommand(ShipCommand.FIRE, loc, 1);
                            }
                        }
                        flytotargetAlt(loc,true,50f);
                        // Strictly above 80% of the per-cell maximum, e.g. above 80 when the
                        // maximum is 100.
                        if (grid.getArmorValue(nowarmor[0],nowarmor[1])>grid.getMaxArmorInCell()*0.8f){
                            ArmorList.remove(nowarmor);
                            nowarmor=null;
                        }
                    }
                }
                if (ArmorList.isEmpty()) changemode(AIMode.FINISH);
            }
        }
        else if(aimode==AIMode.RETURN){
            // Flies without braking, so it keeps accelerating until it is inside the radius, where
            // DEFAULT takes over.
            if (CjyToolClass.getDistanceSquared(ship.getLocation(), TargetShip.getLocation()) > MAX_DISTANCE*MAX_DISTANCE){
                flytotarget(TargetShip.getLocation(),false);
            }
            else{
                changemode(AIMode.DEFAULT);
            }
        }
        else if(aimode==AIMode.FINISH){
            timermove +=amount;
            if(timermove > MoveReset){
                timermove =0f;
                changemode(AIMode.DEFAULT);
            }
            else{
                // Aims at a random point up to 100 units from the target, on the side facing the
                // drone, and re-rolls it every frame.
                flytotarget(MathUtils.getPoint(TargetShip.getLocation(),(float)  Math.random()*100f,VectorUtils.getAngle(TargetShip.getLocation(),ship.getLocation())),false);
            }
        }

    }



    /**
     * Sets the gate that DEFAULT reads; advance also sets it to true itself once the launcher is
     * gone.
     */
    public void setWork(boolean work){
        allowedcheck=work;
    }
    public boolean isWorking(){
        return allowedcheck;
    }

    //空闲时脱离目标
    void ReportIdle(ShipAPI target){
        // The parts left over from the old target are dropped; the checker lists them again.
        EngineList.clear();WeaponList.clear();ArmorList.clear();
        nowengine=null;nowweapon=null;nowarmor=null;
        // Without a launcher nothing more is done; otherwise it tells the launcher's plugin and
        // falls back to the launcher's ship.
        if(Launcher!=null && Launcher.getShip()!=null){
            ((CTBGenericDroneLauncher) Launcher.getEffectPlugin()).IdleReported(ship,target);
            TargetShip =Launcher.getShip();
        }
    }

    /**
     * Builds a reference velocity for strafing. At or below a quarter of max speed it becomes half
     * max speed along the facing; between a quarter and a half it is scaled to half max; above
     * half it is used as is. Example with max 200: speed 40 gives 100 along the facing, and speed
     * 80 is scaled to 100.
     */
    void flytotarget(Vector2f Tlocation,boolean deacc){
        if (Tlocation==null) return;
        float as =ship.getAngularVelocity();//正数左 负数右
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        //超调会导致360转弯的不良结果
        float absDAng=Math.abs(angularDistance);
        float Maxspeed=ship.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());
        if (calculationVelocity.lengthSquared() <= Maxspeed*Maxspeed* 0.5F*0.5F) {
            if (calculationVelocity.lengthSquared() <= Maxspeed*Maxspeed* 0.25F*0.25F) {
                calculationVelocity.set(Maxspeed* 0.5F, 0F);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed* 0.5F / calculationVelocity.length());
            }
        }
        // Compares the remaining angle with as²/turnAcceleration, a stopping-angle estimate. E.g.
        // as=30 and acceleration 60 give 15 degrees: above that it turns toward the point,
        // otherwise it turns against the current spin to brake.
        if(absDAng>as*as/ship.getTurnAcceleration())
            ship.giveCommand(angularDistance<0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        else {
            ship.giveCommand(as>0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            // Strafes toward the reference velocity's heading only when it is more than 20 degrees
            // off the nose.
            if (Math.abs(MFlightCC) > 20F) {
                ship.giveCommand(MFlightCC < 0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);
            }
        }
        // Without braking it always accelerates; with braking it only decelerates, and only while
        // moving.
        if(!deacc) ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
        else {
            if(ship.getVelocity().lengthSquared()>0)
                ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        }
    }

    /**
     * Same steering as flytotarget with a tighter strafe threshold, plus angular-velocity snapping
     * and a braking rule based on speed relative to TargetShip.
     */
    void flytotargetAlt(Vector2f Tlocation,boolean deacc,float closerange){
        if (Tlocation==null) return;
        float as =ship.getAngularVelocity();//正数左 负数右
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        //超调会导致360转弯的不良结果
        float absDAng=Math.abs(angularDistance);
        float Maxspeed=ship.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());
        if (calculationVelocity.length() <= Maxspeed*0.5f) {
            if (calculationVelocity.length() <= Maxspeed*0.25f) {
                calculationVelocity.set(Maxspeed*0.5f,0f);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed*0.5f/calculationVelocity.length());
            }
        }
        if(absDAng>as*as/ship.getTurnAcceleration())
            ship.giveCommand(angularDistance<0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        else {
            ship.giveCommand(as>0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            // Threshold of 5 degrees here, against 20 in flytotarget.
            if (Math.abs(MFlightCC) > 5F) {
                ship.giveCommand(MFlightCC < 0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);
            }
        }
        // When already nearly aligned, strafes again with the 20-degree threshold to cancel
        // sideways drift.
        if(absDAng<5f){
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20F) {
                ship.giveCommand(MFlightCC < 0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, null, 0);
            }
        }
        // Once the angle left is less than a tenth of a second of current spin, the spin is set to
        // cover it in exactly 0.1 s, e.g. 2 degrees gives 20 deg/s.
        if(absDAng < Math.abs(ship.getAngularVelocity())*0.1){//差不多对准了,直接锁定角速度
            ship.setAngularVelocity(angularDistance/0.1F);
        }
        float dac=ship.getDeceleration();
        boolean stop=false;
        Vector2f vel=new Vector2f(ship.getVelocity());
        float speed=vel.length();
        // Speed is measured relative to TargetShip: the larger of 80% of the relative speed and
        // its projection onto the target's velocity. The 0.1 floor keeps the divisions below from
        // dividing by zero.
        if(deacc) {
            if (TargetShip != null) {
                vel.setX(vel.getX()-TargetShip.getVelocity().getX());
                vel.setY(vel.getY()-TargetShip.getVelocity().getY());
                speed=Math.max(vel.length()*0.8f,CjyToolClass.projectionMagnitude(vel,TargetShip.getVelocity()));
            }
            speed=Math.max(0.1f,speed);
            // Stops when the time to cover half the distance is less than the time needed to
            // brake, or when closer than 10 units. E.g. with deceleration 100 and distance 100:
            // speed 50 gives 1 against 0.5 (keep going), speed 100 gives 0.5 against 1 (brake).
            stop= (MathUtils.getDistance(ship, Tlocation) * 0.5F) / speed < speed / dac
                    || MathUtils.getDistance(ship, Tlocation) < 10f;
            // Logs both stop conditions on every braking call.
            Global.getLogger(this.getClass()).info(((MathUtils.getDistance(ship, Tlocation) * 0.5F) / speed < speed / dac)+" "+(MathUtils.getDistance(ship, Tlocation) < 10f));
        }
        if(stop && speed>0f && deacc){
            ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        }
        else if(absDAng < Math.min(60F*MathUtils.getDistance(ship, Tlocation)/300F,90F)){
            if(Math.abs(ship.getFacing()-VectorUtils.getFacing(ship.getVelocity()))>5f ||
                    ship.getVelocity().length()<Maxspeed && !stop)
                ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
        }
        else if(absDAng > Math.min(60F*closerange/MathUtils.getDistance(ship, Tlocation)+90F,170F))
            ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation, 1);
        else{
            // Between the forward and backward cones, it only brakes when braking is requested.
            if (deacc)
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
        }

    }

    /**
     * Aims at an intercept point computed from TVelocity when one is given. It brakes once the
     * distance is less than relative speed / deceleration, and it has no snapping or second
     * strafe.
     */
    void flytotargetAltV2(Vector2f Tlocation,Vector2f TVelocity,boolean deacc,float closerange){
        if(Tlocation!=null){
            if(TVelocity!=null)
                Tlocation= CjyToolClass.getInterceptTargetLocSimple(TVelocity.length(), ship.getLocation(), Tlocation, TVelocity, 0);
        }
        else{
            return;
        }
        float as =ship.getAngularVelocity();//正数左 负数右
        float angularDistance = MathUtils.getShortestRotation(ship.getFacing(), VectorUtils.getAngle(ship.getLocation(), Tlocation));
        //超调会导致360转弯的不良结果
        float absDAng=Math.abs(angularDistance);
        float Maxspeed=ship.getMaxSpeed();
        Vector2f calculationVelocity = new Vector2f(ship.getVelocity());
        if (calculationVelocity.lengthSquared() <= Maxspeed*Maxspeed* 0.5F*0.5F) {
            if (calculationVelocity.lengthSquared() <= Maxspeed*Maxspeed* 0.25F*0.25F) {
                calculationVelocity.set(Maxspeed* 0.5F, 0F);
                VectorUtils.rotate(calculationVelocity, ship.getFacing(), calculationVelocity);
            } else {
                calculationVelocity.scale(Maxspeed* 0.5F / calculationVelocity.length());
            }
        }
        // The abs makes no difference here, since as*as is never negative; the test matches
        // flytotarget.
        if(absDAng>Math.abs(as*as)/ship.getTurnAcceleration())
            ship.giveCommand(angularDistance<0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
        else {
            ship.giveCommand(as>0 ? ShipCommand.TURN_RIGHT : ShipCommand.TURN_LEFT, Tlocation, 1);
            float MFlightAng = VectorUtils.getAngle(ZERO, calculationVelocity);
            float MFlightCC = MathUtils.getShortestRotation(ship.getFacing(), MFlightAng);
            if (Math.abs(MFlightCC) > 20F) {
                ship.giveCommand(MFlightCC < 0F ? ShipCommand.STRAFE_LEFT : ShipCommand.STRAFE_RIGHT, Tlocation, 1);
            }
        }
        float dac=ship.getDeceleration();
        boolean stop=false;
        Vector2f vel=new Vector2f(ship.getVelocity());
        if(deacc) {
            if (TargetShip != null) {
                vel.setX(vel.getX()-TargetShip.getVelocity().getX());
                vel.setY(vel.getY()-TargetShip.getVelocity().getY());
            }
            float dis= Misc.getDistance(ship.getLocation(),Tlocation);
            // E.g. a relative speed of 100 with deceleration 200 brakes within 0.5 units.
            stop=dis<vel.length()/dac;
        }
        if(stop && vel.lengthSquared()>0){
            ship.giveCommand(ShipCommand.DECELERATE, Tlocation, 1);
        }
        else if(absDAng < Math.min(60F*MathUtils.getDistance(ship, Tlocation)/300F,90F)){
            if(Math.abs(ship.getFacing()-VectorUtils.getFacing(ship.getVelocity()))>5f ||
                    ship.getVelocity().length()<Maxspeed && !stop)
                ship.giveCommand(ShipCommand.ACCELERATE, Tlocation, 1);
        }
        else if(absDAng > Math.min(60F*closerange/MathUtils.getDistance(ship, Tlocation)+90F,170F))
            ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, Tlocation, 1);
        else{
            if (deacc)
                ship.giveCommand(ShipCommand.DECELERATE,Tlocation,1);
        }

    }

    /**
     * Applies 0.5% of max hull as high-explosive damage per call; at 60 frames per second that
     * requests 30% of max hull each second.
     */
    void suicide(CombatEngineAPI engineAPI,ShipAPI ship){
        float damage = ship.getMaxHitpoints()*0.005f;
        engineAPI.applyDamage(ship, ship.getLocation(), damage, DamageType.HIGH_EXPLOSIVE, 0, true, false, null);
    }
}
