/*
 * Drives a growing erosion ball missile: `init` pins it to a hit entity or its shield, or leaves
 * it to stay or fly. Each frame `advance` keeps it in place, grows its sprite, spawns small damage
 * projectiles at a fixed rate, and, once flight time passes a level-based threshold, shrinks it
 * and swaps it for an explosion projectile sized by its level. Cannon mode drains launcher flux
 * and repeatedly calls `shoot` to send the ball toward the ship's target, the mouse or the
 * weapon's facing. As a projectile filter registered in `init`, the three-argument `advance`
 * watches other projectiles: listed explosions nearby force detonation, and nearby effect
 * projectiles enter `boostMap`, which feeds extra flight time to the main `advance`. Damage
 * projectiles from staying or flying balls are recorded per launcher slot in shared custom data,
 * pruned each frame and cleared when the ball explodes.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.CTBErosionOnhit.HitMode;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * `init` registers this object as a filter, so `CTBCombatEntityChecker` can call the
 * three-argument `advance` with other projectiles; `shouldRemove2` reports when it should stop.
 */
public class CTBErosionBallAI extends CTBBaseMissile implements CTBCombatEntityChecker.CTBProjFilter{
    boolean cannonMode=false;
    /**
     * Grows by frame time on every frame, not only in cannon mode; it paces cannon shots and is
     * compared with `atleastFlighttime` for damage credit.
     */
    float cannonModeTimer=0;
    float cannonModeCheck=0.75f;
    /**
     * Set by `shoot`; the explosion waits while flight time is below it, and launcher credit and
     * slot records wait until `cannonModeTimer` passes it.
     */
    float atleastFlighttime=0;
    CombatEntityAPI entity=null;
    Vector2f offset=null;
    HitMode mode;
    /**
     * `dur` sums frame time plus boost; a damage projectile is spawned each time it passes `rate`
     * seconds.
     */
    float dur=0,rate=0.08f;
    /**
     * Zero and 1000000 mean the sprite's original width, height or center has not been read yet.
     */
    float spriteW=0,spriteH=0,spriteCX=1000000,spriteCY=1000000;
    /**
     * `size` is the current visual diameter used for sprite scaling; `maxsize` caps growth.
     */
    float size=0,maxsize=0;
    /**
     * Ball level; it drives growth, shrink speed, explosion and damage projectile choice, cannon
     * speed and cooldowns.
     */
    int size2=1;
    /**
     * Removed from custom data on explosion unless the key contains "Default".
     */
    String DataKey="Default";
    /**
     * Maps explosion projectile spec ids to the radius within which they force this ball to
     * detonate.
     */
    static final Map<String,Float> ExplosionProj=new HashMap<>();

    /**
     * Effect projectiles near the ball, mapped to the boost seconds they have gathered.
     */
    final Map<DamagingProjectileAPI,Float> boostMap =new HashMap<>();
    public void init(CombatEntityAPI entity,HitMode mode,Vector2f offset,int size){
        this.entity=entity;
        this.mode=mode;
        this.offset=offset;
        size2=size;
        // Level times 40, scaled by a random 0.95 to 1.05; for example, level 3 gives 114 to 126.
        maxsize=(float)(size2*40*(0.1* Math.random()+0.95f));
        new Random();
        CTBCombatEntityChecker checker=CTBCombatEntityChecker.getInstance();
        checker.addProjFilter(this);
        // The wave scales with level (4 + size) and is later resized in `setSpriteSize`.
        CTBCombatEntityChecker.getInstance().addWave(missile,4+size,100,true);
    }
    public CTBErosionBallAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
    }
    private boolean ignorBoost=false;
    public void setIgnoreBoost(boolean ignore){
        ignorBoost=ignore;
    }
    /**
     * Scales the explosion threshold of 2 * `delayMulti` * `size2` seconds of flight time.
     */
    float delayMulti=1;
    public void setDelayMulti(float Multi){
        delayMulti=Multi;
    }
    /**
     * Set once the explosion projectile replaces the missile, so later frames do nothing.
     */
    private boolean explode=false;
    @Override
    public void advance(float amount) {

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine==null)return;
        if (engine.isPaused()||explode)return;
        ShipAPI ship=missile.getSource();
        WeaponAPI weapon=missile.getWeapon();
        Vector2f missileLoc=missile.getLocation();
        // A dead source ship loses its weapon link and cannon mode, so no flux drain, cooldown
        // changes or launcher credit follow.
        if(ship!=null&&!ship.isAlive()){
            weapon=null;
            launchingShip=null;
            cannonMode=false;
        }
        {
            // Losing the host entity makes ENTITY and SHIELD modes fall back to STAY below.
            if(!engine.isEntityInPlay(entity)){
                entity=null;
            }
            if(mode==HitMode.ENTITY){
                if(entity==null){
                    mode=HitMode.STAY;
                }else
                    keepLocation(entity,offset,missile);
            }
            // SHIELD mode stays pinned only while the host ship has a shield that is on; otherwise
            // the ball stays where it is.
            if(mode==HitMode.SHIELD){
                if(entity==null){
                    mode=HitMode.STAY;
                }else if(entity instanceof ShipAPI){
                    if((((ShipAPI) entity).getShield()==null)){
                        mode=HitMode.STAY;
                    }else if(entity.getShield()!=null){
                        if((((ShipAPI) entity).getShield().isOff())){
                            mode=HitMode.STAY;
                        }else
                            keepLocation(entity,offset,missile);
                    }else if(!((ShipAPI) entity).isPhased()){
                        mode=HitMode.STAY;
                    }else
                        keepLocation(entity,offset,missile);
                }else{
                    mode=HitMode.STAY;
                }
            }
            if(mode==HitMode.STAY||mode==HitMode.FLY){
                // STAY balls are held still; FLY balls keep their velocity.
                if(mode==HitMode.STAY&&missile.getVelocity().lengthSquared()>0){
                    missile.getVelocity().set(0f,0f);
                }

                //drop projectiles no longer in play from this weapon's record
                if(weapon!=null) {
                    String k="CTBEroBall"+launchingShip.getId()+weapon.getSlot().getId();
                    Map<DamagingProjectileAPI,CTBErosionBallAI> dmgmap=(Map) CjyToolClass.getCustomData().get(k);
                    if(dmgmap!=null&&!dmgmap.isEmpty()){
                        Set<DamagingProjectileAPI> rm=new HashSet<>();
                        for (DamagingProjectileAPI p : dmgmap.keySet()) {
                            if(p==null|| !engine.isEntityInPlay(p)){
                                rm.add(p);
                            }
                        }
                        if(!rm.isEmpty()){
                            for (DamagingProjectileAPI p : rm) {
                                dmgmap.remove(p);
                            }
                        }

                    }
                }
            }

            cannonModeTimer+=amount;
            if(cannonMode){
                // Adds `size2` hard flux each frame, not each second, while the ball is held as a
                // cannon ball.
                launchingShip.getFluxTracker().increaseFlux(size2,true);

                if(cannonModeTimer>cannonModeCheck){
                    // Subtracting rather than resetting keeps the leftover time, so shots stay on
                    // a steady interval.
                    cannonModeTimer-=cannonModeCheck;
                    // Travel time: base 2, multiplied by the first matching hullmod factor, plus
                    // 0.25 per level; speed is 300 minus 10 per level. For example, at level 4
                    // with no such hullmod: time 3, speed 260.
                    float time=2;
                    if(launchingShip.getVariant().hasHullMod("targetingunit")
                            ||launchingShip.getVariant().hasHullMod("dedicated_targeting_core")
                            ||launchingShip.getVariant().hasHullMod("CTBLaserTargetingMod")){
                        time*=1.2f;
                    }else if(launchingShip.getVariant().hasHullMod("advancedcore")){
                        time*=2;
                    }else if(launchingShip.getVariant().hasHullMod("supercomputer")){
                        time*=3.5f;
                    }
                    float speed=300;
                    speed-=10*size2;
                    time+=size2*0.25f;
                    Vector2f tVel=null;
                    // The ship's target wins over the missile's own target, and it is used only if
                    // within 10 degrees of the ball's facing.
                    if(launchingShip.getShipTarget()!=null||target!=null){
                        CombatEntityAPI tg=target;
                        if(launchingShip.getShipTarget()!=null){tg=launchingShip.getShipTarget();}
                        float angle=missile.getFacing()-VectorUtils.getAngle(missileLoc,tg.getLocation());
                        angle=CjyToolClass.normalizeAngle(angle);
                        if(Math.abs(angle)<10){
                            float dist=MathUtils.getDistance(missile,tg);

                            // Lead time is distance over speed, capped at 2 * `size2`. For
                            // example, 520 units at 260 speed gives 2 s, so a target moving at 100
                            // is aimed 200 units ahead along its heading.
                            float tm=dist/speed;
                            tm=Math.min(size2*2,tm);

                            Vector2f l;
                            // Under a quarter second of travel, the ball aims straight at the
                            // target.
                            if(tm<0.25f){
                                l=tg.getLocation();
                            }else
                                l=MathUtils.getPointOnCircumference(tg.getLocation(), tm*tg.getVelocity().length(), VectorUtils.getFacing(tg.getVelocity()));
                            tVel= VectorUtils.getDirectionalVector(missileLoc,l);
                        }
                    }
                    // The mouse point is the next choice, again only within 10 degrees of facing.
                    if(launchingShip.getMouseTarget()!=null&&tVel==null){
                        float angle=missile.getFacing()-VectorUtils.getAngle(missileLoc,launchingShip.getMouseTarget());
                        angle=CjyToolClass.normalizeAngle(angle);
                        if(Math.abs(angle)<10){
                            tVel= VectorUtils.getDirectionalVector(missileLoc,launchingShip.getMouseTarget());
                        }
                    }
                    // Last choices: the weapon's current angle, or the missile's facing if the
                    // weapon link is gone.
                    if(tVel==null&&weapon!=null)tVel= VectorUtils.getDirectionalVector(missileLoc,MathUtils.getPointOnCircumference(missileLoc,100,weapon.getCurrAngle()));
                    else if(tVel==null)tVel= VectorUtils.getDirectionalVector(missileLoc,MathUtils.getPointOnCircumference(missileLoc,100,missile.getFacing()));
                    Vector2f dir=new Vector2f();
                    // `dir` becomes the unit direction times speed; the launcher's velocity is
                    // then added so the shot inherits ship motion.
                    tVel.normalise(dir);
                    dir.scale(speed);
                    Vector2f.add(dir,tVel,tVel);
                    //add launch velocity
                    dir.set(dir.getX()+launchingShip.getVelocity().getX(),dir.getY()+launchingShip.getVelocity().getY());
                    // Travel time is never below 1.5 s; `shoot` turns it into remaining flight
                    // time before the threshold.
                    time=Math.max(1.5f,time);
                    shoot(engine,dir,time,1);
                }
            }
            float boost=0;


            //explosion boost
            if(!boostMap.isEmpty()){
                Set<DamagingProjectileAPI> rm=new HashSet<>();
                for (DamagingProjectileAPI b : boostMap.keySet()) {
                    if(b==null|| !engine.isEntityInPlay(b)||CjyToolClass.getDistanceSquared(missileLoc,b.getLocation())>maxsize*maxsize*4*4){
                        rm.add(b);
                    }else if(Math.random()<0.05f){
                        engine.spawnEmpArcVisual(MathUtils.getRandomPointInCircle(missileLoc,30),missile, MathUtils.getRandomPointInCircle(b.getLocation(),30),b,3, Color.red,Color.white);
                        Global.getSoundPlayer().playSound("tachyon_lance_emp_impact",1,1,missileLoc,missile.getVelocity());
                        boost+=boostMap.get(b);
                    }else{
                        boostMap.put(b,boostMap.get(b)+amount/2);
                    }
                }
            }

            // Boost pushes flight time toward the explosion threshold and also speeds the damage
            // tick below.
            missile.setFlightTime(missile.getFlightTime()+boost);

            if(missile.getFlightTime()>=2*delayMulti*size2){
                //delay explosion
                if(missile.getFlightTime()<atleastFlighttime)return;
                if(cannonMode)return;

                // Past the threshold, the ball shrinks at 180 per second per level; a phased host
                // ship without the module tag adds 180 per second back, slowing the shrink.
                size=Math.max(size-amount*size2*180,0);
                if(entity instanceof ShipAPI&&((ShipAPI) entity).isPhased()&&!((ShipAPI) entity).getHullSpec().hasTag("module_no_status_bar")){
                    size=Math.max(size+amount*180,0);
                }
                // Detonates once the ball is smaller than 7 units per level, unless it is pinned
                // to a phased ship.
                if(size<7*size2){
                    //delay explosion on enter phase target,then return
                    if(mode==HitMode.ENTITY&&entity instanceof ShipAPI&&((ShipAPI) entity).isPhased()&&!((ShipAPI) entity).getHullSpec().hasTag("module_no_status_bar"))return;

                    // The explosion projectile id rises with level: levels 1 or lower use damage2,
                    // and level 7 or more uses damage8.
                    String ballid="ctb_erosion_damage2";
                    if(size2>=7)ballid="ctb_erosion_damage8";
                    else if(size2>=6)ballid="ctb_erosion_damage7";
                    else if(size2>=5)ballid="ctb_erosion_damage6";
                    else if(size2>=4)ballid="ctb_erosion_damage5";
                    else if(size2>=3)ballid="ctb_erosion_damage4";
                    else if(size2>=2)ballid="ctb_erosion_damage3";
                    //explode
                    DamagingProjectileAPI proj2=(DamagingProjectileAPI)engine.spawnProjectile(ship,null,ballid,missileLoc,0,missile.getVelocity());
                    // The spawned explosion gets the source ship's missile damage modifiers, since
                    // no weapon is given.
                    engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(ship,WeaponAPI.WeaponType.MISSILE,false,proj2.getDamage());
                    proj2.setCustomData("ExpRaidus",size2);

                    if(!DataKey.contains("Default"))CjyToolClass.getCustomData().remove(DataKey);
                    // Clears this slot's damage record and stops the filter before removing the
                    // missile.
                    if(weapon!=null){
                        String k="CTBEroBall"+launchingShip.getId()+weapon.getSlot().getId();
                        CjyToolClass.getCustomData().remove(k);
                    }
                    removeFilter=true;
                    engine.removeEntity(missile);
                    explode=true;
                }
            }else{
                // Before the threshold, the ball grows at 240 per second up to the larger of 60
                // and `maxsize`; for example, a `maxsize` of 120 is reached in 0.5 s.
                size=Math.min(size+amount*240,Math.max(60,maxsize));
            }

            dur+=amount+boost;
            float size_=size;
            if(dur>rate){
                dur=0;
                // The sprite is scaled by a random 0.9 to 1.1 for this tick only, which makes it
                // pulse; `size` itself is unchanged.
                float r=(float) Math.random()*0.2f+0.9f;
                size_*=r;

                ShipAPI source=null;
                WeaponAPI wp=null;
                //damage is credited to the launcher only in these cases
                if((mode==HitMode.STAY||mode==HitMode.FLY||cannonMode||weapon!=null&&!weapon.getId().contains("ctb_torpedolauncher_fighter"))&&cannonModeTimer>atleastFlighttime){
                    source =launchingShip;
                    wp=weapon;
                }

                // Damage projectile tiers use strict thresholds: level 4 or 5 gives a, 6 or 7
                // gives b, and 8 or more gives c.
                String dmgw="ctb_erosion_damage";
                if(size2>7)dmgw="ctb_erosion_damagec";
                else if(size2>5)dmgw="ctb_erosion_damageb";
                else if(size2>3)dmgw="ctb_erosion_damagea";

                DamagingProjectileAPI proj=(DamagingProjectileAPI)engine.spawnProjectile(source,wp,dmgw,missile.getLocation(),missile.getFacing(),missile.getVelocity());
                proj.getProjectileSpec().getOnHitEffect();
                // The damage projectile moves with the ball, so it stays on the ball's position.
                proj.getVelocity().set(missile.getVelocity().getX(),missile.getVelocity().getY());

                //set shoot ball record for same weapon
                if((mode==HitMode.FLY||mode==HitMode.STAY)&&cannonModeTimer>atleastFlighttime&&weapon!=null){
                    String launcherId="noLauncher";
                    if(launchingShip!=null)launcherId=launchingShip.getId();
                    //projectiles from the same launcher slot share one record in custom data
                    String k="CTBEroBall"+launcherId+weapon.getSlot().getId();

                    //set same weapon record slot
                    if(CjyToolClass.getCustomData().get(k)==null) {
                        Map<DamagingProjectileAPI, CTBErosionBallAI> dmgmap = new HashMap<>();
                        CjyToolClass.getCustomData().put(k, dmgmap);
                    }
                    Map<DamagingProjectileAPI,CTBErosionBallAI> dmgmap=(Map) CjyToolClass.getCustomData().get(k);
                    dmgmap.put(proj,this);
                }
            }

            setSpriteSize(size_);
        }

    }
    /**
     * Re-pins the ball; `advance` uses the new entity, offset and mode from the next frame.
     */
    public void setNewEntity(CombatEntityAPI entity,Vector2f offset,HitMode mode){
        this.entity=entity;
        this.offset=offset;
        this.mode=mode;
    }
    /**
     * Raises the level by at most one per call while it is below `level`. It sets missile damage
     * to 1000 per level, resets flight time and slows the cannon interval. For example, going from
     * 3 to 4 gives `maxsize` 160 and damage 4000.
     */
    public void levelupBall(CombatEngineAPI engine,int level){
        WeaponAPI weapon=missile.getWeapon();
        if(missile.getSource()==null||!missile.getSource().isAlive())weapon=null;
        if(size2<level){
            if(size2>4)
                maxsize=40*(size2+0.5f);
            else
                maxsize=40*(size2+1);
            size2++;
            missile.getDamage().setDamage(size2*1000);
            refreshLife();
            cannonModeCheck=0.7f+0.1f*size2;
            if(weapon!=null){
                weapon.setRemainingCooldownTo(0.5f+0.1f*size2);
            }
        }

        // Once the requested level is reached, the cannon fires every 0.5 s and the weapon waits 5
        // s.
        if(size2==level){
            cannonModeCheck=0.5f;
            if(weapon!=null){
                weapon.setRemainingCooldownTo(5f);
            }
        }
    }
    /**
     * Zeroing the timer re-delays launcher credit, and flight time 1.5 keeps the ball well below
     * its explosion threshold.
     */
    public void refreshLife(){
        cannonModeTimer=0;
        missile.setFlightTime(1.5f);
    }
    /**
     * Turns a held cannon ball into a flying one.
     */
    public void shoot(CombatEngineAPI engine,Vector2f vel,float flighttime,float atleast){
        mode=HitMode.FLY;
        cannonMode=false;
        WeaponAPI weapon=missile.getWeapon();
        if(missile.getSource()==null||!missile.getSource().isAlive())weapon=null;
        // Balls above level 3 discharge 2 * `size2` shield-piercing arcs into the launcher as
        // recoil.
        if(size2>3){
            for (int i = 0; i < size2*2; i++) {
                engine.spawnEmpArcPierceShields(launchingShip,MathUtils.getRandomPointInCircle(missile.getLocation(),20),missile,launchingShip, DamageType.ENERGY,10*(size2+3),60*(size2+3),(size2+3)*30,"tachyon_lance_emp_impact",3,Color.red,Color.white);
            }
        }
        missile.getVelocity().set(vel.getX(),vel.getY());
        atleastFlighttime=atleast;

        // Sets flight time so about `flighttime` seconds remain before the 2 * `size2` threshold
        // when `delayMulti` is 1.
        missile.setFlightTime(2*size2-flighttime);
        if(weapon!=null){
            // Weapon cooldown grows with level: 3 s per level plus 2.
            weapon.setRemainingCooldownTo(3f*size2+2);
            CjyToolClass.getCustomData().remove(launchingShip.getId()+weapon.getSlot().getId()+"CannonBall");
        }
    }
    public void initCannonBall(){
        cannonMode=true;
    }



    /**
     * Scales the sprite relative to its original dimensions, so a size of 2 shows the sprite at
     * its own size and 60 shows it at 30 times that.
     */
    void setSpriteSize(float size){
        if(spriteH==0) spriteH=missile.getSpriteAPI().getHeight();
        if(spriteW==0) spriteW=missile.getSpriteAPI().getWidth();
        if(spriteCX==1000000)spriteCX=missile.getSpriteAPI().getCenterX();
        if(spriteCY==1000000)spriteCY=missile.getSpriteAPI().getCenterY();
        missile.getSpriteAPI().setHeight(spriteH*size*0.5f);
        missile.getSpriteAPI().setWidth(spriteW*size*0.5f);
        missile.getSpriteAPI().setCenterX(spriteCX*size*0.5f);
        missile.getSpriteAPI().setCenterY(spriteCY*size*0.5f);
        CTBCombatEntityChecker.getInstance().setWaveSize(missile,size);
    }
    //keep missile location to entity location
    void keepLocation(CombatEntityAPI entity,Vector2f offset,MissileAPI missile){
        Vector2f loc=CjyToolClass.OffSetToLocation(entity,offset);
        missile.getLocation().set(loc.getX(),loc.getY());
        missile.getVelocity().set(entity.getVelocity().getX(),entity.getVelocity().getY());
    }

    static {
        ExplosionProj.put("ctb_erosion_damage2_proj",80f);
        ExplosionProj.put("ctb_erosion_damage3_proj",140f);
        ExplosionProj.put("ctb_erosion_damage4_proj",180f);
        ExplosionProj.put("ctb_erosion_damage5_proj",200f);
        ExplosionProj.put("ctb_erosion_damage6_proj",250f);
        ExplosionProj.put("ctb_erosion_damage7_proj",300f);
        ExplosionProj.put("ctb_erosion_damage8_proj",400f);
    }

    @Override
    public void Remove2() {

    }
    boolean removeFilter=false;
    boolean targetPhased=false;
    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
        // Ignores itself and everything after it has detonated or been told to detonate.
        if(removeFilter||projectile==null||projectile==missile)return;
        {
            // While the host ship is phased, the filter is suspended; only the first call of each
            // frame checks again whether phase has ended.
            if(targetPhased){
                if(!isFirstInFrame)return;
                if(entity instanceof ShipAPI){
                    if(((ShipAPI) entity).isPhased())return;
                    else
                        targetPhased=false;
                }
            }else if(isFirstInFrame&&entity instanceof ShipAPI&&((ShipAPI) entity).isPhased()){
                targetPhased=true;
                return;
            }

            //explosion boost
            if(ignorBoost){

            }else if(projectile.getProjectileSpecId()!=null&&ExplosionProj.containsKey(projectile.getProjectileSpecId())){
                float r=ExplosionProj.get(projectile.getProjectileSpecId());
                if(CjyToolClass.getDistanceSquared(missile.getLocation(), projectile.getLocation())<r*r){
                    //speed up explode
                    missile.setFlightTime(2*delayMulti*size2);
                    removeFilter=true;
                    return;
                }
            }
            // Effect projectiles within twice `maxsize` start at zero boost; nearness is not
            // checked again here once added.
            if(projectile.getProjectileSpecId()!=null&&"ctb_erosion_effect_proj".equals(projectile.getProjectileSpecId())){
                if(CjyToolClass.getDistanceSquared(missile.getLocation(), projectile.getLocation())<maxsize*maxsize*2*2){
                    if(!boostMap.containsKey(projectile)){
                        boostMap.put(projectile, 0f);
                    }
                }
            }
        }

    }

    @Override
    public boolean shouldRemove2(float amount) {
        // True after detonation or a forced detonation, signalling that this filter is done.
        return removeFilter;
    }

}
