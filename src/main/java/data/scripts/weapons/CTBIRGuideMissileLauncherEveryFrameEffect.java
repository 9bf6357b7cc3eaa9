/*
 * Drives an infrared-style lock for a missile launcher in combat, producing a target entity, a
 * heat score and a point that its missiles read through getMissileTarget or
 * getIRMissileTargetData. On the player's ship, the weapon advance decays or rebuilds the lock and
 * feeds an on-screen reticle shared within the weapon group. The ship and projectile filter
 * callbacks are registered with CTBCombatEntityChecker on the first frame, and they switch the
 * lock to candidates near the aim point that score clearly hotter. shoot clears the lock after a
 * burst, which starts a short reacquire climb. AI users set a target through applyAITarget
 * instead, and targets it rejects or that missiles have taken are kept in a per-ship five-second
 * list ticked by a runner.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.impl.CTBMissileLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * One object per weapon serves as its frame effect, as the target source for its missiles and as
 * both entity filters, so the lock fields below are read and written by all of these roles.
 */
public class CTBIRGuideMissileLauncherEveryFrameEffect implements EveryFrameWeaponEffectPlugin, CTBMissileLauncher, CTBCombatEntityChecker.CTBShipFilter,CTBCombatEntityChecker.CTBProjFilter {
    /**
     * Lock state and strength: below zero is the post-launch cooldown climbing back to zero, zero
     * means searching with no lock, and above zero is the current lock's IR score, which decays
     * every player frame unless a filter refreshes it.
     */
    private float lockedIR = -1f;
    /**
     * Point missiles steer to; the filters take it from updateIRData, so it can be the hottest
     * engine's position rather than the entity's centre.
     */
    private Vector2f target = null;
    private CombatEntityAPI targetEntity= null;
    private static final float INITIALIZATION_TIME=1f;
    public static final float FOV=6f;
    /**
     * Sine of the half cone, turning range into an allowed miss distance around the aim point; for
     * FOV 6 it is about 0.0523, so at 1000 units a candidate's centre must lie within about 52
     * units plus its collision radius.
     */
    public static final float FOVSin=(float) Math.sin(Math.toRadians(FOV/2));
    /**
     * Reticle controller cached after the first lookup; launchers in the same weapon group can
     * hold the same one.
     */
    private CTBMissileLockAnimControler Controller=null;

    private boolean init = false;
    private String id = null;
    private WeaponAPI weapon=null;

    /**
     * Set when the weapon isn't its group's active weapon or when the aim point is more than 23
     * degrees off the weapon facing; the filters ignore candidates while it is set.
     */
    private boolean outOfRange = false;

    /**
     * Copied from the reticle's circleOut, or from outOfRange while the ship has a target; doubles
     * lock decay and makes the filters search around the cursor instead of the lock.
     */
    private boolean outOfCircle=false;
    /**
     * Count of shoot calls in the current burst, compared with the weapon's burst size.
     */
    float shooting = 0;
    /**
     * Time the lock has spent outside the reticle circle or the seeker cone; above 0.5 the lock is
     * dropped. The filters add five times the frame time, so about 0.1 s outside the cone is
     * enough.
     */
    float outCircleTimer = 0f;

    /**
     * Ceiling of the cooldown climb: a negative lockedIR rises to this value and stops there.
     */
    public static final float MIN_REFIND_TARGET_IR=0;

    /**
     * While true the filter callbacks skip every candidate; set on the paths that stop cursor
     * tracking and cleared on the player path.
     */
    boolean filterPause=false;

    /**
     * Full width in degrees of the arc, centred on the weapon facing, in which the seeker can look
     * at the aim point; beyond it the sight line is pinned to the arc edge.
     */
    public static final float VIEW_ANGLE=80f;

    /**
     * Set by shoot when ammo runs out; advance then idles until ammo is above zero again.
     */
    boolean out = false;

    /**
     * Per-frame update; its checks run in order and most return early, leaving the lock in the
     * state the filters and shoot expect.
     */
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Stops the whole reticle (a null slot removes all slots) and blocks the filters whenever
        // the weapon or its ship can't act.
        if (engine == null || engine.isPaused() || engine.isCombatOver() || weapon == null || weapon.getSlot() == null || weapon.getShip() == null || !weapon.getShip().isAlive()) {
            removeControler(null);
            filterPause=true;
            return;
        }
        // The first frame only stores the weapon and registers the filters, so weapon is set
        // before any filter callback can use it.
        if (!init) {
            init = true;
            this.weapon=weapon;
            CTBCombatEntityChecker.getInstance().addProjFilter(this);
            CTBCombatEntityChecker.getInstance().addShipFilter(this);
            return;
        }
        else if(weapon.isDisabled()) {
            removeControler(weapon.getSlot().getId());
            lockedIR = -1f;
            target = null;
            targetEntity = null;
            filterPause=true;
            return;
        }
        else if (weapon.getShip()!= engine.getPlayerShip()) {
            removeControler(weapon.getSlot().getId());
            filterPause=true;
            if(weapon.getShip().getShipTarget() != null) {
                targetEntity = weapon.getShip().getShipTarget();
                target= targetEntity.getLocation();
                lockedIR = caculateIRValue(targetEntity, weapon.getLocation(), target, FOV,weapon.getRange(),weapon.getShip().getOwner());
            }
            return;
        }
        else if(out) {
            if (weapon.getAmmo() > 0) {out = false;}
            else {
                filterPause=true;
                return;
            }
        }
        // Weapon group not selected: clear the lock to -1 and take this slot off the reticle.
        if (weapon.getShip().getWeaponGroupFor(weapon) != weapon.getShip().getSelectedGroupAPI()) {
            removeControler(weapon.getSlot().getId());
            lockedIR = -1f;
            target = null;
            targetEntity = null;
            filterPause=false;
            return;
        }
        else if (weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon() != weapon) {
            if (!weapon.getShip().getWeaponGroupFor(weapon).getActiveWeapon().getId().contentEquals(weapon.getId())) {
                removeControler(weapon.getSlot().getId());
            }
            lockedIR = -1f;
            target = null;
            targetEntity = null;
            outOfRange = true;
            return;
        }
        filterPause=false;
        outOfRange = false;
        // A ship target overrides cursor tracking; its score is refreshed only outside the
        // cooldown, so the cooldown still runs out first.
        if(weapon.getShip().getShipTarget()!=null) {
            targetEntity=weapon.getShip().getShipTarget();
            target= targetEntity.getLocation();
            if(lockedIR>=0) {
                lockedIR = caculateIRValue(weapon.getShip().getShipTarget(), weapon.getLocation(), target, FOV,weapon.getRange(),weapon.getShip().getOwner());
            }
        }
        // With no lock, the cursor's world position is the aim point for the arc test and the
        // reticle.
        Vector2f targetLoc = target;
        if (targetLoc == null) {
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            targetLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
        }

        float timeOutMulti=1f;
        if(outOfCircle) {timeOutMulti=2f;}

        // Beyond 23 degrees off the weapon facing the lock can't be used: the reticle shows no
        // fire state and the filters ignore candidates while this stays set.
        outOfRange = Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(),targetLoc)-weapon.getCurrAngle())) > 23.0;

        CTBMissileLockAnimControler animData = getAnimController(weapon.getShip(),weapon);
        // shouldfire needs a positive lock inside the arc; pause is passed during the cooldown,
        // which holds the reticle core steady.
        animData.update(lockedIR > 0&&!outOfRange, targetLoc, weapon.getSlot().getId(),lockedIR<0);
        outOfCircle=animData.circleOut;

        // With a ship target the reticle core sits on that ship, so the arc test takes the place
        // of the circle test.
        if(weapon.getShip().getShipTarget() !=null){
            outOfCircle=outOfRange;
        }

            // Cooldown climb: from -1 it takes one second of frame time to reach 0 and start
            // searching.
            if(lockedIR<0) {
                lockedIR = Math.min(MIN_REFIND_TARGET_IR, lockedIR + amount);
            }
            else {
                // Exponential decay: each frame removes lockedIR*amount*timeOutMulti, so a lock of
                // 2.0 loses about 0.033 in a 1/60 s frame, or twice that outside the circle; the
                // filters must keep re-finding the target to hold it.
                lockedIR = Math.max(0, lockedIR - lockedIR * amount*timeOutMulti);
                // The timer only grows while outside and resets once the aim is back inside, so
                // short excursions are forgiven.
                if(outOfCircle) {
                    if(outCircleTimer < 0.5f) {outCircleTimer+=amount;}
                }
                else {
                    outCircleTimer=0f;
                }
                // A dropped lock goes to 0, not -1, so searching resumes at once without the
                // cooldown.
                if (lockedIR <=0 || outCircleTimer > 0.5 ) {
                    target = null;
                    lockedIR = 0;
                    targetEntity=null;
                }
            }

        }

    /**
     * Finds or creates the reticle for this ship's weapon group, keyed in the combat data store by
     * ship id and the group's string form; a controller that already exists gets this weapon's
     * slot added.
     */
    private CTBMissileLockAnimControler getAnimController(ShipAPI ship,WeaponAPI weapon) {
        if(Controller!=null) {return Controller;}
        String id = "CTBIRGMRenderData"+ship.getId() + ship.getWeaponGroupFor(weapon);
        if(!CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey(id)) {
            CTBMissileLockAnimControler controller = new CTBMissileLockAnimControler(ship,weapon.getSlot().getId());
            CjyToolClass.getCombatDataPlugin().getCTBCombatData().put(id, controller);
            Controller =controller;
            return Controller;
        }
        else {
            Controller =(CTBMissileLockAnimControler) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get(id);
            Controller.addSlot( weapon.getSlot().getId());
            return Controller;
        }
    }
    /**
     * Takes this slot, or with null every slot, off the reticle and forgets the cache, so the next
     * player frame looks it up again.
     */
    private void removeControler(String slotid) {
        if (Controller!=null) {
            Controller.Remove(slotid);
            Controller=null;
        }
    }
    private static float getShipIR(ShipAPI ship) {
        if (ship != null) {
            if(!ship.isAlive() && !ship.getEngineController().isFlamedOut()) {
                return BASIC_HULL_IR.get(ship.getHullSize());
            }
            return FLAMEOUT_HULL_IR.get(ship.getHullSize());
        }
        return 0f;
    }
    /**
     * Scores one entity without keeping the result: wraps it in a fresh holder and returns the IR
     * that updateIRData fills in.
     */
    public static float caculateIRValue(CombatEntityAPI entity, Vector2f source, Vector2f mouseLoc, float FOV,float range,int sourceOwner) {
        CTBIRTargetData temp = new CTBIRTargetData(entity);
        updateIRData(temp,source,mouseLoc,FOV, range,sourceOwner);
        return temp.IR;
    }
    /**
     * Fills data.IR and data.location with the heat seen from source while aiming at mouseLoc: a
     * base value by entity type, raised by the hottest engine, then scaled by angular and range
     * falloff.
     */
    public static void updateIRData(CTBIRTargetData data,Vector2f source, Vector2f mouseLoc, float FOV,float range,int sourceOwner) {
        // Recomputed from the FOV argument; this local hides the class constant of the same name.
        float FOVSin=(float) Math.sin(Math.toRadians(FOV*0.5f));
        float dist = Misc.getDistance(source,mouseLoc);

        float targetAngle = VectorUtils.getAngle(source, data.entity.getLocation());
        float mouseAngle = VectorUtils.getAngle(source, mouseLoc);

        float ang = Math.abs(MathUtils.getShortestRotation(targetAngle, mouseAngle));

        // Angular falloff from the gap between the entity's bearing and the aim bearing: with FOV
        // 6, 0 degrees gives 1, 3 degrees gives 0.5, and 5.94 or more floors at 0.01.
        float multi = Math.max(0.01f, 1 - ang / FOV);
        // Range falloff measured to the aim point, not the entity: range 1000 with the aim 400
        // away gives 0.6; at or beyond range it floors at 0.01.
        float multi2 = Math.max(0.01f, (range - dist) / range);

        float IR = 0;
        Vector2f loc=null;

        List<ShipEngineControllerAPI.ShipEngineAPI> engs= new ArrayList<>();

        // Weight of the engine-direction term; the remainder, 1 - angleMult, is a floor every
        // engine gets whatever its direction.
        float angleMult=1;

        if (data.entity instanceof MissileAPI) {
            MissileAPI missile = (MissileAPI) data.entity;
            if (missile.isFlare()) {

                // A flare scores a flat 3 at its own position once past its no-glow time and not
                // fading; it has no engine list, so only the falloffs change that.
                if (!missile.isFading() && missile.getElapsed() > missile.getSpec().getNoEngineGlowTime()) {
                    IR =3;
                    loc=missile.getLocation();
                }
            } else if (missile.getOwner() == sourceOwner) {
                data.IR = 0;
                data.location = missile.getLocation();
                data.entity = missile;
                return;
            } else if (missile.getSpec().getTypeString().equals("BOMB")) {
                IR = 0;
            } else {
                angleMult=0.5f;
                IR = 1.5f;
                loc=missile.getLocation();
                // A missile whose engine is out keeps its location but scores zero.
                if (missile.getEngineController().isFlamingOut() || missile.getEngineController().isFlamedOut()) {
                    IR=0;
                }
                else {
                    engs = missile.getEngineController().getShipEngines();
                }
            }
        } else if (data.entity instanceof ShipAPI) {
            // Ships start from the hull-size table and add engine heat while their engines are
            // lit; fighters and drones weight engine direction less.
            ShipAPI ship = (ShipAPI) data.entity;
            IR = BASIC_HULL_IR.get(ship.getHullSize());
            loc=ship.getLocation();

            if (!ship.getEngineController().isFlamedOut() && !ship.getEngineController().isFlamingOut()) {
                engs = ship.getEngineController().getShipEngines();
            }
            if(ship.isFighter() || ship.isDrone()) {
                angleMult=0.5f;
            }
            else {
                angleMult=0.8f;
            }

        } else {
            // Any other entity scores zero and its location is left unchanged.
            data.IR = 0;
            return;
        }
        // The hottest single engine, not the sum, sets the score, and its position becomes the
        // lock point when it beats the base value.
        if (!engs.isEmpty()) {
            float basicMult = 1 - angleMult;
            // Each listed engine adds 0.2 to every engine's multiplier, so more engines make each
            // one hotter.
            float addIR = engs.size() * 0.2f;
            for (ShipEngineControllerAPI.ShipEngineAPI eng : engs) {
                if (eng != null && eng.getLocation() != null&&!eng.isDisabled()) {
                    float length = eng.getEngineSlot().getLength();
                    float width = eng.getEngineSlot().getWidth();
                    // Base engine heat from slot area: a 32 by 16 slot gives 2.
                    float engIR = 1f * length * width / 256f;
                    // Angle between the seeker's bearing to the target and the engine's world
                    // angle (slot angle plus facing); the larger it is, the more of angleMult
                    // applies.
                    float angle = Math.abs(CjyToolClass.normalizeAngle(targetAngle - (eng.getEngineSlot().getAngle() + data.entity.getFacing())));
                    // For a cruiser with four lit engines (angleMult 0.8, basicMult 0.2, addIR
                    // 0.8) that 32 by 16 engine scores 2 × 1.0 = 2 at angle 0 and 2 × 1.8 = 3.6 at
                    // angle 180.
                    engIR *= (angleMult * (angle / 180) + basicMult + addIR);
                    if (engIR > IR) {
                        IR = engIR;
                        loc = eng.getLocation();
                    }
                }
            }
        }
        // Falloffs apply last: a flare at 3 with 1.5 degrees offset (0.75) and aim 400 into a
        // range of 1000 (0.6) scores 1.35.
        data.IR = IR * multi*multi2;
        data.location = loc;
    }

    /**
     * Counts each launch and clears the lock when the burst ends or firing stops, setting lockedIR
     * to -1 for the cooldown and dropping any AI target; with burst size 3 the third call resets.
     */
    @Override
    public Object shoot(WeaponAPI weapon) {
        shooting++;
        if(weapon.getSpec().getBurstSize() == shooting || !weapon.isFiring()) {
            shooting = 0;
            lockedIR=-1;
            target=null;
            targetEntity=null;
            applyAITarget(null);
        }
        // Empty ammo sends advance into its waiting branch.
        if( weapon.getAmmo()==0) {
            out = true;
        }

        return null;
    }

    /**
     * Steering point for this launcher's missiles; null without a lock.
     */
    @Override
    public Vector2f getMissileTarget() {
        return target;
    }

    /**
     * Prefers the launcher's own lock when it has both entity and point; otherwise falls back to
     * the AI target, putting it on this ship's five-second list, with the score computed when
     * applyAITarget accepted it. Returns null when neither exists.
     */
    public CTBIRTargetData getIRMissileTargetData() {
        CTBIRTargetData data=null;
        if(targetEntity!= null &&target!=null){
            data= new CTBIRTargetData(targetEntity,lockedIR,target);
        }
        else if(AITarget!=null) {
            attackedAlready(weapon.getShip()).put(AITarget,new IntervalUtil(5,5));
            data= new CTBIRTargetData(AITarget,AITargetIR,AITarget.getLocation());
        }
        return data;
    }

    /**
     * Ship filter callback; the first call of a frame restarts the clutter bias addIRShip from
     * zero.
     */
    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship,boolean isFirstInFrame,List<InputEventAPI>events) {
        if(isFirstInFrame) {addIRShip=0f;}
        // Skips all candidates while the launcher can't lock, and skips its own ship, phased ships
        // without the tag, ships out of play or without collision, and module shields.
        if(filterPause || outOfRange ||lockedIR<0 || ship==weapon.getShip()  || !weapon.getShip().isAlive() || ship==null  || (ship.isPhased() && !ship.getHullSpec().hasTag("ctb_fighter_tag")) || !Global.getCombatEngine().isEntityInPlay(ship) || ship.getCollisionClass()== CollisionClass.NONE || CTBModPlugin.isCTBModuleShield(ship)
        ) {return;}
        // While the ship has a target, advance owns the lock and the search stays off.
        if(weapon.getShip().getShipTarget()!=null) return;

        float sightFacing=weapon.getCurrAngle();

        Vector2f weaponLoc = weapon.getLocation();

        float sourceFac=VectorUtils.getAngle(weaponLoc,ship.getLocation());
        float dist=Misc.getDistance(weaponLoc,ship.getLocation());
        Vector2f mouseLoc;
        // Searches around the held lock while it is inside the circle, otherwise around the
        // cursor.
        if(target!=null&&lockedIR>0&&!outOfCircle) {
            mouseLoc = target;
        }
        else {
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
        }

        // clamp the seeker's line of sight to the edge of its view arc
        if (Misc.isInArc(weapon.getCurrAngle(),VIEW_ANGLE,weaponLoc,mouseLoc)) {
            sightFacing=VectorUtils.getAngle(weaponLoc,mouseLoc);
        }
        else {
            // The sign of the offset picks the arc edge, 40 degrees to whichever side the aim
            // point lies.
            float angle= CjyToolClass.normalizeAngle(weapon.getCurrAngle()-VectorUtils.getAngle(weaponLoc,mouseLoc));
            if (angle<0) {
                sightFacing= CjyToolClass.normalizeAngle(sightFacing+VIEW_ANGLE/2);
            }
            else{
                sightFacing= CjyToolClass.normalizeAngle(sightFacing-VIEW_ANGLE/2);
            }
        }


        // Bearing test: the candidate must lie within 3 degrees of the sight line; if the locked
        // ship fails it, outCircleTimer grows five times faster than frame time.
        if(Math.abs(MathUtils.getShortestRotation(sightFacing, sourceFac))>FOV/2) {
            if(targetEntity==ship) {
                outCircleTimer +=ElapsedInLastFrame*5f;
            }
            return;
        }
        // Distance test around the aim point; the allowed offset grows with the candidate's range,
        // about 52 units plus radius at 1000 units.
        if(Misc.getDistance(mouseLoc, ship.getLocation())>dist*FOVSin+ship.getCollisionRadius()) {
            if(targetEntity==ship) {
                outCircleTimer +=ElapsedInLastFrame*5f;
            }
            return;
        }
        // Ships with engines out are never picked here.
        if (ship.getEngineController().isFlamedOut() || ship.getEngineController().isFlamingOut()){
            return;
        }

            // Scored with 1.5 times weapon range, so range falloff is gentler than in advance.
            float range=weapon.getRange()*1.5f;
            CTBIRTargetData temp = new CTBIRTargetData(ship);

            updateIRData(temp,weaponLoc, mouseLoc, FOV,range,weapon.getShip().getOwner());

            if(lockedIR>=0) {

                // Each candidate other than the locked one adds 10% of its score to this frame's
                // bias, its own included, so a crowd of heat sources makes switching harder.
                if(targetEntity!=ship) {addIRShip+=temp.IR*0.1f;}

                // Switches only to a clearly hotter ship: above 1.5 times the lock plus both
                // biases; the locked ship always refreshes score and point. Locked at 1.0, a ship
                // scoring 1.8 adds 0.18 and beats 1.68.
                if(temp.IR>1.5f*lockedIR+addIRMSL+addIRShip||targetEntity==ship) {
                    lockedIR = temp.IR;
                    targetEntity=temp.entity;
                    target = temp.location;
                }

            }
            else if(temp.IR>0) {
                lockedIR = temp.IR;
                target = temp.location;
                targetEntity=temp.entity;
            }

    }
    /**
     * Per-frame sums of 10% of each non-locked candidate's score, reset by the first call of a
     * frame in each filter and added to every switch threshold.
     */
    float addIRShip=0f;
    float addIRMSL=0f;
    /**
     * Reports this filter finished once the launcher's ship is gone, a hulk or dead.
     */
    @Override
    public boolean shouldRemove(float amount) {
        return weapon==null || weapon.getShip()==null || weapon.getShip().isHulk()  || !weapon.getShip().isAlive();
    }

    /**
     * Clears the lock to 0, the searching state, not to the cooldown value.
     */
    @Override
    public void Remove() {
        target=null;
        targetEntity=null;
        lockedIR=0;
    }

    /**
     * Projectile filter: the same search as for ships, applied to missiles, with its own bias
     * addIRMSL reset on the first call of a frame.
     */
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        if(isFirstInFrame) {addIRMSL=0f;}
        // Same blocking conditions as the ship filter; only missiles that are in play and collide
        // are considered.
        if(filterPause || outOfRange|| lockedIR<0 || projectile==null  || !(projectile instanceof MissileAPI) || !weapon.getShip().isAlive() || !Global.getCombatEngine().isEntityInPlay(projectile) || projectile.getCollisionClass()== CollisionClass.NONE) {return;}
        if(weapon.getShip().getShipTarget()!=null) return;

        MissileAPI m= (MissileAPI) projectile;

        // Bombs are never candidates.
        if (m.getSpec().getTypeString().equals("BOMB")    )
        {return;}

        float sightFacing=weapon.getCurrAngle();
        Vector2f weaponLoc = weapon.getLocation();

        float sourceFac=VectorUtils.getAngle(weaponLoc,projectile.getLocation());
        float dist=Misc.getDistance(weaponLoc,projectile.getLocation());

        Vector2f mouseLoc;
        if(target!=null&&lockedIR>0&&!outOfCircle) {
            mouseLoc = target;
        }
        else {
            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));
        }


        if (Misc.isInArc(weapon.getCurrAngle(),VIEW_ANGLE,weaponLoc,mouseLoc)) {
            sightFacing=VectorUtils.getAngle(weaponLoc,mouseLoc);
        }
        else {
            float angle= CjyToolClass.normalizeAngle(weapon.getCurrAngle()-VectorUtils.getAngle(weaponLoc,mouseLoc));
            if (angle<0) {
                sightFacing= CjyToolClass.normalizeAngle(sightFacing+VIEW_ANGLE/2);
            }
            else{
                sightFacing= CjyToolClass.normalizeAngle(sightFacing-VIEW_ANGLE/2);
            }
        }

        if(Math.abs(MathUtils.getShortestRotation(sightFacing, sourceFac))>FOV/2) {
            if(targetEntity==projectile) {
                outCircleTimer +=ElapsedInLastFrame*5f;
            }
            return;
        }
        if(Misc.getDistance(mouseLoc, projectile.getLocation())>dist*FOVSin+projectile.getCollisionRadius()) {
            if(targetEntity==projectile) {
                outCircleTimer +=ElapsedInLastFrame*5f;
            }
            return;
        }
        // Missiles with engines out are never picked here.
        if (m.getEngineController().isFlamedOut() || m.getEngineController().isFlamingOut()){
            return;
        }
            float range=weapon.getRange()*1.5f;
            CTBIRTargetData temp = new CTBIRTargetData(projectile);

            updateIRData(temp,weaponLoc, mouseLoc, FOV,range, weapon.getShip().getOwner());

            // Flares need only 1.2 times the lock plus biases to take it, other missiles 1.5;
            // locked at 1.0 with no other bias, a flare scoring 1.4 adds 0.14 and beats 1.34.
            float m2=1.5f;
            if (m.isFlare()) {m2=1.2f;}

            if(lockedIR>=0) {
                if(targetEntity!=projectile) {addIRMSL+=temp.IR*0.1f;}
                if (temp.IR > m2* lockedIR + addIRMSL+addIRShip || targetEntity == projectile) {
                    lockedIR = temp.IR;
                    target = temp.location;
                    targetEntity=temp.entity;
                }

            }
            else if(temp.IR>0) {
                lockedIR = temp.IR;
                target = temp.location;
                targetEntity=temp.entity;
            }

    }
    /**
     * Same end condition as the ship filter.
     */
    @Override
    public boolean shouldRemove2(float amount) {
        return weapon==null || weapon.getShip()==null || weapon.getShip().isHulk()  || !weapon.getShip().isAlive();
    }

    /**
     * Clears the lock to 0, the searching state.
     */
    @Override
    public void Remove2() {
        target=null;
        targetEntity=null;
        lockedIR=0;
    }
    /**
     * Reticle for the player's ship shared by a weapon group's launchers: a ring sprite follows
     * the cursor and a core sprite marks the lock, red when ready to fire and otherwise blinking
     * green. It lives in the combat data store and draws through CjyToolClass.getRenders().
     */
    private class CTBMissileLockAnimControler implements CTBCombatDataPlugin.CTBCombatData {
        final CTBCombatDataPlugin.CTB_RenderData coreSprite;
        final CTBCombatDataPlugin.CTB_RenderData Sprite;
        float timer=0f;
        boolean showCore = false;
        final ShipAPI ship;
        Vector2f target_ = null;
        /**
         * Seconds the last reported target point stays valid; each update with a point resets it
         * to 0.1.
         */
        float targetLife = 0f;
        boolean shouldfire=false;
        boolean shouldremove=false;
        /**
         * Slot ids of the launchers using this reticle; when the last one leaves, the reticle is
         * flagged for removal.
         */
        final Set<String> slots =new HashSet<>();
        boolean pause=false;
        boolean circleOut=false;
        public CTBMissileLockAnimControler(ShipAPI ship,String slotid) {
            SpriteAPI sp =Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_large");
            sp.setAngle(0);
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core");
            sp2.setAngle(0);
            Sprite=CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER ,sp);
            coreSprite=CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER ,sp2);
            this.ship=ship;
            addSlot(slotid);
            AddToRender();
        }

        /**
         * A null slot drops every slot; otherwise removing the last slot flags removal.
         */
        void Remove(String slotid) {
            if (slotid==null) {
                slots.clear();
                shouldremove=true;
            }
            else{
                slots.remove(slotid);
                if (slots.isEmpty()) {
                    shouldremove=true;
                }
            }

        }

        final void addSlot(String slotid) {
            if (!slots.contains(slotid)) {
                slots.add(slotid);
            }
        }
        final void removeSlot(String slotid) {
            slots.remove(slotid);
        }
        /**
         * Called by each launcher on every player frame; the last caller's fire state, point and
         * pause win.
         */
        private void update(boolean shouldfire, Vector2f targetLoc, String slotid,boolean pause) {
            this.shouldfire =shouldfire;
            target_ =targetLoc;
            this.pause=pause;
            if(targetLoc!=null){
                targetLife =0.1f;
            }
            addSlot(slotid);
        }
        void setCoreRed(){
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core2");
            sp2.setAngle(0);
            coreSprite.setSprite(sp2);
        }
        void setCoreNone(){
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core3");
            sp2.setAngle(0);
            coreSprite.setSprite(sp2);
        }
        void setCoreGreen(){
            SpriteAPI sp2 = Global.getSettings().getSprite("CTB_Radar","ctb_missile_lock_core");
            sp2.setAngle(0);
            coreSprite.setSprite(sp2);
        }
        final void AddToRender(){
            if(!CjyToolClass.getRenders().contains(Sprite)) {
                CjyToolClass.getRenders().add(Sprite);
            }
            if(!CjyToolClass.getRenders().contains(coreSprite)) {
                CjyToolClass.getRenders().add(coreSprite);
            }
        }
        /**
         * Scales the sprites from the view multiplier and returns the factor used for the clamp
         * circle: zoom 3 scales the ring by 1.5 and returns 1.5; zoom 1.5 scales only the core, by
         * 1.5 × 0.875, and returns 1; zoom 0.5 scales both by 0.5.
         */
        float setScale(float scale) {
            float result=1;
            if(scale>1) {
                if(scale>=2) {
                    Sprite.scale(scale*0.5f);
                    coreSprite.scale(scale*0.75f);
                    result=scale*0.5f;
                }
                else {
                    float coreScale=1-(scale-1)*0.25f;
                    coreSprite.scale(scale*coreScale);
                }

            }
            if(scale<1) {
                Sprite.scale(scale);
                coreSprite.scale(scale);
                result=scale;
            }
            return result;
        }
        void ClearRender() {
           CjyToolClass.getRenders().remove(Sprite);
           CjyToolClass.getRenders().remove(coreSprite);
        }
        /**
         * Sets the core colour and moves both sprites each frame.
         */
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if(Global.getCombatEngine() == null) {return;}
            if(!shouldfire) {
                if (showCore) {setCoreGreen();} else {setCoreNone();}

                if(!pause) {
                    if (!Global.getCombatEngine().isPaused()) {
                        timer += amount;
                    }
                }
                else{
                    timer=0f;
                }
                // One-second blink with the core shown for the first half; during pause the timer
                // is held at 0, so the core stays green.
                showCore = timer < 0.5f;
                if (timer > 1f) {
                    timer -= 1f;
                }
            }
            else {
                showCore=true;
                setCoreRed();
            }

            Vector2f mouse = new Vector2f(Global.getSettings().getMouseX(), Global.getSettings().getMouseY());
            ViewportAPI viewport = Global.getCombatEngine().getViewport();
            float scale = setScale(viewport.getViewMult());

            Vector2f mouseLoc = new Vector2f(viewport.convertScreenXToWorldX(mouse.x), viewport.convertScreenYToWorldY(mouse.y));

            Vector2f targetLoc=null;

            // Uses the reported point only while it is fresh, otherwise falls back to the cursor.
            if(targetLife>0&&target_ !=null) {
                targetLife-=amount;
                targetLoc= target_;
            }
            else{
                target_ = null;
            }

            if (targetLoc==null) {
                targetLoc=mouseLoc;
            }
            // A ship target overrides both.
            if(ship.getShipTarget()!=null) {
                targetLoc = ship.getShipTarget().getLocation();
            }

            // The core is clamped to a circle of 250 times the returned scale around the cursor.
            // Leaving it sets circleOut, which each launcher copies into outOfCircle; that doubles
            // lock decay and turns the seeker back to the cursor.
            float dist=250*scale;
            if(Misc.getDistance(mouseLoc,targetLoc)>dist) {
                targetLoc= MathUtils.getPointOnCircumference(mouseLoc,dist, VectorUtils.getAngle(mouseLoc,targetLoc));
                circleOut=true;
                target_=null;
            }
            else{circleOut=false;}

            Sprite.setLocation(mouseLoc.x,mouseLoc.y);
            coreSprite.setLocation( targetLoc.x, targetLoc.y);
        }

        /**
         * Ends the reticle when flagged or when its ship is no longer the player's, taking the
         * sprites off the render list.
         */
        @Override
        public boolean shouldRemove() {
            if(ship==null ||shouldremove|| ship!=Global.getCombatEngine().getPlayerShip()) {
                ClearRender();
                return true;
            }
            return false;
        }

        @Override
        public void remove() {
            ClearRender();
        }
    }

    /**
     * Holder for one scored candidate: entity, IR score and the point to steer to.
     */
    public static class CTBIRTargetData {
        public CombatEntityAPI entity;
        public float IR=0;
        public Vector2f location=null;
        public CTBIRTargetData(CombatEntityAPI entity) {this.entity=entity;}
        public CTBIRTargetData(CombatEntityAPI entity,float IR, Vector2f loc ) {this.entity=entity;this.IR=IR;this.location=loc;}
    }
    /**
     * Returns the ship's map from entities to timers, kept in the engine's custom data; the first
     * request for a ship also registers a runner that ticks that map.
     */
    public static Map<CombatEntityAPI,IntervalUtil> attackedAlready(ShipAPI ship) {
        Map<ShipAPI,Map<CombatEntityAPI,IntervalUtil>> map;
        if (!Global.getCombatEngine().getCustomData().containsKey("CTBIRMissileAIAtkList")) {
            map = new HashMap<>();
            Global.getCombatEngine().getCustomData().put("CTBIRMissileAIAtkList",map);
        }
        else{
            map = (Map<ShipAPI, Map<CombatEntityAPI, IntervalUtil>>)Global.getCombatEngine().getCustomData().get("CTBIRMissileAIAtkList");
        }
        if(map.containsKey(ship)) {return map.get(ship);}

        Map<CombatEntityAPI,IntervalUtil> m = new HashMap<>();
        map.put(ship,m);
        runner run= new runner(ship);
        CjyToolClass.getCombatDataPlugin().addCTBCombatData(run.toString(),run);
        return m;
    }
    /**
     * Advances every timer in one ship's map on each unpaused frame and removes an entry when its
     * interval elapses, so entries stored with IntervalUtil(5,5) last five seconds.
     */
    private static class runner implements CTBCombatDataPlugin.CTBCombatData {
        final ShipAPI ship;
        public  runner(ShipAPI ship) {this.ship =ship;}
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine != null && !engine.isPaused()) {
                Map<CombatEntityAPI,IntervalUtil>map = attackedAlready(ship);
                Iterator<CombatEntityAPI> iter =map.keySet().iterator();
                while (iter.hasNext()) {
                    CombatEntityAPI entity = iter.next();
                    IntervalUtil util = map.get(entity);
                    util.advance(amount);
                    if(util.intervalElapsed()) {
                        iter.remove();
                    }
                }
            }
        }
        @Override
        public boolean shouldRemove() {
            return Global.getCombatEngine() ==null;
        }

        @Override
        public void remove() {

        }
    }
    /**
     * Target supplied by AI code, used only when the launcher holds no lock of its own.
     */
    private CombatEntityAPI AITarget = null;
    private float AITargetIR =0;
    /**
     * Accepts the entity if its owner isn't 100, it collides and it scores above zero when aimed
     * straight at (angular factor 1); otherwise a non-null entity goes on the five-second list and
     * the AI target is cleared. null just clears it.
     */
    public boolean applyAITarget(CombatEntityAPI entity) {
        if(entity!=null && entity.getOwner()!=100 && entity.getCollisionClass()!=CollisionClass.NONE) {
            AITargetIR = caculateIRValue(entity,weapon.getLocation(), entity.getLocation(),FOV,weapon.getRange(),weapon.getShip().getOwner());
            if(AITargetIR >0) {
                AITarget=entity;
                return true;
            }
            else
            {
                attackedAlready(weapon.getShip()).put(entity,new IntervalUtil(5f,5f));
            }
        }
        else if (entity!=null){
            attackedAlready(weapon.getShip()).put(entity,new IntervalUtil(5f,5f));
        }
        AITarget=null;
        AITargetIR =0;
        return false;
    }
    private static final float AIRefireDelay = 5f;
    private static final Map<ShipAPI.HullSize, Float> SHIP_BASIC_IR = new HashMap<>();
    static {
        SHIP_BASIC_IR.put(ShipAPI.HullSize.DEFAULT, 0f);
        SHIP_BASIC_IR.put(ShipAPI.HullSize.FIGHTER, 0.1f);
        SHIP_BASIC_IR.put(ShipAPI.HullSize.FRIGATE, 0.2f);
        SHIP_BASIC_IR.put(ShipAPI.HullSize.DESTROYER, 0.4f);
        SHIP_BASIC_IR.put(ShipAPI.HullSize.CRUISER, 0.7f);
        SHIP_BASIC_IR.put(ShipAPI.HullSize.CAPITAL_SHIP, 1f);
    }
    /**
     * Hull heat by size: updateIRData uses the first table as a ship's base score; the flameout
     * table holds lower values for the same sizes.
     */
    private static final Map<ShipAPI.HullSize, Float> BASIC_HULL_IR = new HashMap<>();
    private static final Map<ShipAPI.HullSize, Float> FLAMEOUT_HULL_IR = new HashMap<>();
    static {
        BASIC_HULL_IR.put(ShipAPI.HullSize.DEFAULT, 0f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.DEFAULT, 0f);
        BASIC_HULL_IR.put(ShipAPI.HullSize.FIGHTER, 0.2f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.FIGHTER, 0f);
        BASIC_HULL_IR.put(ShipAPI.HullSize.FRIGATE, 0.3f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.FRIGATE, 0.1f);
        BASIC_HULL_IR.put(ShipAPI.HullSize.DESTROYER, 0.5f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.DESTROYER, 0.15f);
        BASIC_HULL_IR.put(ShipAPI.HullSize.CRUISER, 0.7f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.CRUISER, 0.2f);
        BASIC_HULL_IR.put(ShipAPI.HullSize.CAPITAL_SHIP, 1f);FLAMEOUT_HULL_IR.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.3f);
    }
}
