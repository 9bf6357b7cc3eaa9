/*
 * Steers a radar-guided missile toward its launcher's ship target, or toward radar contacts chosen
 * by a per-missile filter, and switches to direct homing on a ship once close enough. The
 * constructor fires the launcher plugin, registers a proximity fuse, seeds the expected signal
 * strength and builds or reuses the filter. Each frame, advance either flies at the launcher's
 * target location, homes on a final-guidance target, or follows the filter's radar location. The
 * filter is advanced separately by CTBCombatEntityChecker and shares targetLocation and lockedData
 * with this AI, which flytotarget may clear or replace.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.impl.CTBMissileLauncher;
import data.scripts.weapons.CTBRadarWeaponEveryFrameEffect;
import data.scripts.weapons.ai.scripts.CTBProximityFuse;

import java.util.List;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

import static data.libs.CjyToolClass.getNearbyEnemies;
import static data.libs.CjyToolClass.isReallyPhased;
import static data.libs.CjyToolClass.normalizeAngle;
import static data.libs.CjyToolClass.renderLine;
import static data.libs.CjyToolClass.reversalAngle;
import static java.lang.Math.abs;
import static org.lazywizard.lazylib.MathUtils.getPoint;

/**
 * Holds per-missile guidance state; the missile, launchingShip and CTBflytotarget come from
 * CTBBaseMissile.
 */
public class CTBRadarGuideMissileAI extends CTBBaseMissile {


    /**
     * True while the missile is flying at the launcher's ship target rather than following radar
     * data.
     */
    private  boolean hasDefaultTarget;
    private  Vector2f targetLocation;
    /**
     * Half-width in degrees of the steering cone; final-guidance acquisition uses searchAngle/1.5,
     * which is 30 degrees.
     */
    public final static float searchAngle = 45;

    /**
     * Distance at which the missile may switch to homing on a ship directly; it is squared where
     * compared to squared distances.
     */
    public final static float finalguidanceRange = 2000;
    private final  boolean allowFinalGuidance;
    /**
     * Set once the missile is homing on a chosen entity in target.
     */
    private boolean finalguidance =false;;
    /**
     * Accumulates time spent in final guidance; once it passes 8 while no target is held, the
     * missile self-destructs.
     */
    private float finalGuidancetimer = 0f;
    private CombatEntityAPI target = null;
    /**
     * Paces flare checks to one every 0.2 seconds.
     */
    private float flarechecktimer = 0f;
    private final radarFilter filter;

    final float maxTime;

    public CTBRadarGuideMissileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);


        // The weapon's effect plugin must be a CTBMissileLauncher, or this cast throws.
        CTBMissileLauncher weap = (CTBMissileLauncher) missile.getWeapon().getEffectPlugin();
        weap.shoot(missile.getWeapon());

         maxTime = missile.getSpec().getMaxFlightTime();

        // The fuse trigger distance is the smaller of collision radius plus one and core radius
        // minus one, so it stays inside the core radius.
        CTBProximityFuse.getInstance().addProj(missile, missile.getSpec().getExplosionSpec().getRadius(), missile.getSpec().getExplosionSpec().getCoreRadius(),Math.min(missile.getCollisionRadius()+1,missile.getSpec().getExplosionSpec().getCoreRadius()-1), missile.getCollisionClass()==CollisionClass.MISSILE_FF, 1f, new CTBProximityFuse.CTBProximityFuseAction() {
            @Override
            public void action(DamagingProjectileAPI proj) {
                CombatEngineAPI engine = Global.getCombatEngine();
                MissileAPI missile = (MissileAPI) proj;
                // The explosion spec is cloned before its collision class is changed, so the
                // shared spec is left as it is.
                DamagingExplosionSpec spec = missile.getSpec().getExplosionSpec().clone();
                // A missile that can hit friendlies produces an explosion that can hit friendlies
                // too.
                if(missile.getCollisionClass()==CollisionClass.MISSILE_FF || missile.getCollisionClass()==CollisionClass.PROJECTILE_FF || missile.getCollisionClass()==CollisionClass.HITS_SHIPS_ONLY_FF) {
                    spec.setCollisionClass(CollisionClass.MISSILE_FF);
                    spec.setCollisionClassByFighter(CollisionClass.MISSILE_FF);
                }
                // 生成爆炸伤害
                engine.spawnDamagingExplosion(spec, missile.getSource(), missile.getLocation());
                // 如果是RGM角侵导弹，则应对一个侵蚀效果
                if(missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj")){
                    DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null,
                            "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                    // The velocity is set again after spawning, so the erosion projectile moves
                    // with the missile.
                    proj2.getVelocity().set(missile.getVelocity().getX(),missile.getVelocity().getY());
                }

                // The missile is removed right after it detonates, so the blast happens only once.
                engine.removeEntity(missile);

            }
        });

        // targetSig is the signal strength the filter expects to match; DefSig keeps that starting
        // value for the flare test.
        float targetSig = 0;
        float DefSig = 0;

        if(launchingShip!=null && launchingShip.getShipTarget()!=null){

            targetLocation =launchingShip.getShipTarget().getLocation();
            hasDefaultTarget=true;
            String  targetid = CTBRadarWeaponEveryFrameEffect.GeneratetargetKey(launchingShip,launchingShip.getShipTarget(),true);
                CTBCombatDataPlugin.CTBRadarTargetData radarData =null;
                if(CjyToolClass.getCombatDataPlugin().getRadarTargetingData().containsKey(targetid))
                {
                    CTBCombatDataPlugin.CTBRadarTargetData c = CjyToolClass.getCombatDataPlugin().getRadarTargetingData().get(targetid);
                    // An owner sum of 1 accepts the entry only when one owner is 0 and the other
                    // is 1, so the radar data describes an opposing ship.
                    if(c.targetOwner+launchingShip.getOwner()==1) radarData = c;
                }
                    if(radarData!=null){
                    targetSig=  radarData.getSignalStrength();
                    DefSig = targetSig;
                    }
                    else{
                        // Without matching radar data, the expected signal falls back to a
                        // per-hull-size value.
                        targetSig =  CTBRadarWeaponEveryFrameEffect.StrengthMap.get(launchingShip.getShipTarget().getHullSize());
                        DefSig=targetSig;
                    }

            // If the target is already within 2000 units at launch, the missile goes straight to
            // final guidance on that ship.
            if(CjyToolClass.getDistanceSquared(missile.getLocation(),launchingShip.getShipTarget().getLocation()) < finalguidanceRange*finalguidanceRange){

                target = launchingShip.getShipTarget();
                finalguidance =true;

            }

        }
        else
        { targetLocation=null; hasDefaultTarget=false;
            // With no ship target, a default signal of 5 is expected.
            targetSig = 5f;
            DefSig = 5f;

        }
        filter= getFilter(missile,targetSig,DefSig,targetLocation);
        // Weapons tagged ctb_nfg_missile never enter final guidance from the search or radar
        // branches.
        allowFinalGuidance =! missile.getWeaponSpec().hasTag("ctb_nfg_missile");


        }



    /**
     * Scales a contact's signal by distance and viewing geometry. Example: strength 10, missile
     * 1000 from the contact, radar range 2000, angle difference 45: dist=500,
     * 10*(1-0.25)*(1-45/90)=3.75.
     */
    private static float caculateSig(CTBCombatDataPlugin.CTBRadarTargetData radarData, MissileAPI msl, float msl_target_angle, float target_radar_angle) {
        float sourceMulti = 1 - Math.abs(normalizeAngle(reversalAngle(msl_target_angle) - target_radar_angle)/90);
        float dist = Misc.getDistance(msl.getLocation(),radarData.getLocation())*0.5f;
        float sig = radarData.getSignalStrength()*(1-dist/radarData.getRadarRange())*sourceMulti;
        return sig;
    }

    /**
     * Set when final-guidance search runs out of time; the next advance detonates the missile.
     */
    boolean sucide = false;
    /**
     * Grace time while a final-guidance target sits between 30 and 60 degrees off the nose.
     */
    float lostTargetTimer = 0f;
    @Override
    public  void advance(float amount) {

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }

        // 游戏在暂停时不进行更新
        if (engine.isPaused()) {
            return;
        }

        // 如果弹丸已经命中、到期或不存在，则不进行更新
        if (missile.didDamage() || missile.isExpired() || !engine.isEntityInPlay(missile) ) {
            return;
        }
        // A target on the missile's own side needs MISSILE_FF for the missile to hit it; any other
        // case uses MISSILE_NO_FF.
        if(target!=null){
            if(target.getOwner()==missile.getOwner()){
              if(missile.getCollisionClass()==CollisionClass.MISSILE_NO_FF) missile.setCollisionClass(CollisionClass.MISSILE_FF);
            }else{
                if(missile.getCollisionClass()!=CollisionClass.MISSILE_NO_FF) missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
            }
        }else{
            if( missile.getCollisionClass()!=CollisionClass.MISSILE_NO_FF) missile.setCollisionClass(CollisionClass.MISSILE_NO_FF);
        }

        // Self-destruct path. Unlike the fuse action, it uses the uncloned explosion spec with
        // launchingShip as source, and it unregisters the fuse so the fuse cannot fire on this
        // missile again.
        if (sucide || missile.getElapsed() > maxTime) {
            engine.spawnDamagingExplosion(missile.getSpec().getExplosionSpec(), launchingShip, missile.getLocation());
            // 如果是RGM角侵导弹，则应对一个侵蚀效果
            if(missile.getProjectileSpecId().contains("ctb_rgm_erosion_proj")){
                DamagingProjectileAPI proj2 = (DamagingProjectileAPI) engine.spawnProjectile(null, null,
                        "ctb_erosion_damage2", missile.getLocation(), missile.getFacing(), missile.getVelocity());
                proj2.getVelocity().set(missile.getVelocity().getX(),missile.getVelocity().getY());
            }
            CTBProximityFuse.getInstance().removeProj(missile);
            engine.removeEntity(missile);
            return;
        }

        if (hasDefaultTarget && targetLocation != null) {

            // When the launcher's target was within range at launch, its velocity is passed so
            // CTBflytotarget can lead the target.
            if (finalguidance && target!=null) flytotarget(targetLocation,target.getVelocity());
            else
                flytotarget(targetLocation, ZERO);
        } else {

            if (finalguidance && allowFinalGuidance) {
                // The timer grows every frame in this branch and again at the null-target check,
                // so a fruitless search ends after about 4 seconds.
                finalGuidancetimer += amount;
                if (target == null) {
                    List<ShipAPI> enemies = CjyToolClass.pickShipsInArc(getNearbyEnemies(missile, finalguidanceRange, missile.getLocation(),true), missile.getFacing(), missile.getLocation(), searchAngle / 1.5f);
                    // The first non-null ship in the 30-degree cone becomes the target, and its
                    // grace timer is reset.
                    if (!enemies.isEmpty()) { for(ShipAPI enemy : enemies){if(enemy==null)continue;target = enemy;lostTargetTimer=0;break;} }
                    missile.giveCommand(ShipCommand.ACCELERATE);

                    if(target==null)finalGuidancetimer += amount;
                    if(finalGuidancetimer >8)sucide=true;
                    return;
                }
                // A phased ship is dropped, so the search runs again next frame.
                if(target instanceof ShipAPI && isReallyPhased((ShipAPI) target)) {target=null;return;}
                float ang = normalizeAngle(VectorUtils.getAngle(missile.getLocation(),target.getLocation()));

                if(Math.abs(normalizeAngle(ang-missile.getFacing()))>searchAngle/1.5){

                    // Targets more than 60 degrees off are dropped at once; between 30 and 60
                    // degrees they are kept for up to one second in total, because lostTargetTimer
                    // resets only on a new acquisition.
                    if(Math.abs(normalizeAngle(ang-missile.getFacing()))>60) target=null;
                    else{
                        lostTargetTimer+=amount;
                        if(lostTargetTimer>1f)target=null;
                    }

                    missile.giveCommand(ShipCommand.ACCELERATE);
                    return ;
                }
                    flarechecktimer+=amount;if(flarechecktimer>0.2f){
                        flarechecktimer-=0.2f;
                        // Higher ECCM makes this value larger. The 0.01 floor avoids division by
                        // zero, so ECCM 1 gives 150.
                        float Eccm =1.5f/ Math.max(0.01f,1-missile.getSource().getMutableStats().getEccmChance().getModifiedValue());
                        if(target!=null){
                        CombatEntityAPI flare = checkFlaresNearTarget(target,missile,Eccm,300,90);
                        // After switching to a flare, the timer is set to -2, so the next check
                        // waits 2.2 seconds.
                        if(flare!=null){target=flare;flarechecktimer=-2f;} }
                    }

                flytotarget(target.getLocation(), target.getVelocity());

            } else {
                Vector2f missileLoc = missile.getLocation();
                float missile_facing = missile.getFacing();
                    // filter.targetLocation is written by the radar filter and may be cleared by
                    // flytotarget, which sends the missile straight ahead.
                    if(filter.targetLocation!=null) {
                        float dist = Misc.getDistance(missileLoc , filter.targetLocation);
                        // Near the radar location, the enemy ship inside a 60-degree cone that
                        // lies closest to that location becomes the final-guidance target; the
                        // missile still flies at the radar location this frame.
                        if(dist<finalguidanceRange && allowFinalGuidance){
                            List<ShipAPI> ts =  getNearbyEnemies(missile, finalguidanceRange, missileLoc,true);
                            ts = CjyToolClass.pickShipsInArc(ts,missile_facing,missileLoc,60);
                        if(!ts.isEmpty()) {
                            finalguidance = true;
                            float dis_ =finalguidanceRange*finalguidanceRange;
                            for (ShipAPI t : ts){
                                if(t==null)continue;
                                float dis = CjyToolClass.getDistanceSquared(t.getLocation(),filter.targetLocation);
                                if(dis<dis_){dis_=dis;target = t;}}

                        }
                        }


                        flytotarget(filter.targetLocation,null);

                    } else {
                        missile.giveCommand(ShipCommand.ACCELERATE);
                    }
                }



    }
    }
    private  ShipCommand antiClumptimerCommand = null;
    private static final float ANTI_CLUMP_RANGE = 100f;
    private static final float VELOCITY_DAMPING_FACTOR = 0.1f;



    /**
     * After steering, this manages the lock: a radar-guided missile facing more than 45 degrees
     * away loses its lock, and a missile on its default target leaves default mode once the
     * bearing is within 22.5 or beyond 90 degrees, taking the source ship's stored radar lock if
     * it has one.
     */
    void flytotarget(Vector2f Tlocation,Vector2f TVelocity){
        // Damping falls from 0.8 by 0.5 per second of flight and bottoms out at 0.1 after 1.4
        // seconds.
        float damper = Math.max(0.8f - missile.getFlightTime() * 0.5f, 0.1f);
        // The last distance argument is 80 during final guidance and 400 otherwise.
        CTBflytotarget(Tlocation,TVelocity,damper,45,finalguidance?80f:400f,false);
        if(Tlocation==null ){if(target==null)return;Tlocation=target.getLocation();}
        float angle = normalizeAngle(VectorUtils.getAngle(missile.getLocation(),Tlocation));
        if(abs(normalizeAngle(angle-missile.getFacing()))>45 && !hasDefaultTarget) {filter.lockedData =null;filter.targetLocation=null;targetLocation=null;}
        if((abs(normalizeAngle(angle-missile.getFacing()))<22.5 || abs(normalizeAngle(angle-missile.getFacing()))>90 ) && hasDefaultTarget) {
            hasDefaultTarget=false;
            Object obj = missile.getSource().getCustomData().get("CTB_RadarLockedTarget");if(obj instanceof CTBCombatDataPlugin.CTBRadarTargetData) filter.lockedData =  (CTBCombatDataPlugin.CTBRadarTargetData) obj;
        }
    }

    /**
     * Caches the filter in the missile's custom data, so each missile registers only one filter
     * with CTBCombatEntityChecker.
     */
    public static radarFilter getFilter(MissileAPI missile, float targetSig, float defSig, Vector2f targetLocation) {

        String id = "CTBRadarGuideMissileAIFilter";
        if (missile.getCustomData().containsKey(id)) {
            return (radarFilter) missile.getCustomData().get(id);
        }
        radarFilter filter = new radarFilter(missile,targetSig,defSig,targetLocation);

        CTBCombatEntityChecker.getInstance().getRadarTargetFilter().add(filter);

        missile.setCustomData(id, filter);
        return filter;
    }
    /**
     * Receives every radar contact each frame, keeps the best match to targetSig, and holds a lock
     * that expires 2 seconds after the locked contact was last refreshed.
     */
    public static class radarFilter implements CTBCombatEntityChecker.CTBRadarTargetFilter {
        final MissileAPI missile;

        float missile_facing =0;
        Vector2f missileLoc= null;

        float targetSig=0;
        final float DefSig;
        /**
         * bestSig is the chosen contact's scaled signal; bestSig_ is its score, where lower means
         * a closer match.
         */
        float bestSig =0;
        float bestSig_ =0;
        Vector2f targetLocation = null;
        CTBCombatDataPlugin.CTBRadarTargetData lockedData =null;
        CTBCombatDataPlugin.CTBRadarTargetData bestData =null;
        float targetLostDelay=2;
        boolean hasLockedData =false;
        public radarFilter(MissileAPI missile,float targetSig,float defSig,Vector2f targetLocation) {
            this.missile = missile;this.DefSig =defSig;
            missile.getFacing();
            missileLoc = missile.getLocation();
            this.targetSig = targetSig;
            this.bestSig = targetSig;
            this.targetLocation = targetLocation;

        }
        @Override
        public void advance(float ElapsedInLastFrame,CTBCombatDataPlugin.CTBRadarTargetData radarData,boolean IsFirstInFrame) {
            // Per-frame reset. If no lock is held, last frame's best contact becomes the lock, so
            // acquisition takes effect one frame after a candidate is seen.
            if(IsFirstInFrame){
                missile_facing = missile.getFacing();
                missileLoc = missile.getLocation();
                bestSig = targetSig;
                bestSig_ =0;
                hasLockedData=false;

                if(lockedData!=null) {
                    targetLostDelay-=ElapsedInLastFrame;
                    if(targetLostDelay <=0) {
                        lockedData = null;
                    }
                }
                else{
                    if(bestData !=null){
                        lockedData = bestData;
                        targetLocation =new Vector2f(bestData.getLocation());
                        targetLostDelay=2;
                    }
                }
                bestData =null;
            }

            if(radarData == null  || !radarData.isAvaliable() ||radarData.targetOwner+missile.getOwner()!=1) return;



        float targetangle = normalizeAngle(VectorUtils.getAngle(missileLoc,radarData.getLocation()));
        float sourceangle = normalizeAngle(VectorUtils.getAngle(radarData.getLocation(),radarData.getRadarLocation()));
        // Contacts more than 45 degrees off the nose are ignored, and so are contacts whose radar
        // source lies beyond 90 degrees from the computed reverse bearing.
        if(abs(normalizeAngle(missile_facing -targetangle))>45) return;
        if(abs(normalizeAngle(reversalAngle(targetangle)-sourceangle))>90) return;
        float guidanceFacing = missile_facing;
        // The steering reference is the current radar location when there is one, otherwise the
        // missile's facing.
        if(targetLocation!=null)
        guidanceFacing = normalizeAngle(VectorUtils.getAngle(missile.getLocation(),targetLocation));

        float sig =caculateSig(radarData,missile,targetangle,sourceangle);
            boolean isFlare =false;
        // Entries stronger than 100 count as flares; their signal is cut to 1% and their
        // acceptance margin is multiplied by 5.
        if(radarData.getSignalStrength()>100){sig*=0.01f;isFlare=true;}
        float angle_ = Math.abs(normalizeAngle(guidanceFacing-targetangle));

        // Score example: sig 4 at 22.5 degrees off gives 4*(1-0.5*0.5)=3, and against targetSig 5
        // that scores 2.
        float score =  angle_/45;
        score= 1-0.5f*score;
        score = Math.abs(sig*score-targetSig);
        float factor =1;
        if(isFlare)factor=5;
            // While locked, the locked contact always refreshes the lock and resets its 2-second
            // expiry, and a flare may take it over.
            if(lockedData!=null && ((radarData == lockedData) || isFlare)){
                boolean locked = false;
                // A flare can take over a lock only if its signal is within 20% of DefSig and a
                // roll under half of one minus the source's ECCM value passes.
                if(isFlare && score<bestSig_*factor&& Math.abs(sig-DefSig)<DefSig*0.2f){
                    float Eccm =missile.getSource().getMutableStats().getEccmChance().getModifiedValue();
                    if(Misc.random.nextFloat()<(1-Eccm)*0.5f) {
                        locked=true;
                    }
                }
                if(radarData == lockedData)
                    locked=true;
                if(locked){
                    bestSig = sig;
                    bestSig_=score;
                    targetSig = bestSig;
                    targetLostDelay=2;
                    bestData=radarData;
                    lockedData=radarData;
                    targetLocation =new Vector2f(radarData.getLocation());
                    hasLockedData=true;
                }

            }else
            if((lockedData == null && (bestData == null || score<bestSig_)) || (lockedData != null && score<bestSig_*factor&& Math.abs(sig-DefSig)<DefSig*0.2f)){
                bestSig = sig;
                bestSig_=score;
                targetSig = bestSig;
                bestData=radarData;
            }






        }



        @Override
        public boolean shouldRemove5(float amount) {
            // The filter is dropped once its missile is gone, fading, expired or has dealt damage.
            return missile == null || missile.isFading() || missile.isExpired() || missile.didDamage()|| !Global.getCombatEngine().isEntityInPlay(missile);


        }

        @Override
        public void Remove5() {

        }
    }


    private void addRender(){
        CTBCombatDataPlugin.CTB_RenderData renderData =CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.UNDER_SHIPS_LAYER,missile.getSpriteAPI());
        renderData.setPlugin(new rPlugin());
        CjyToolClass.getRenders().add(renderData);
    }
    private class rPlugin implements CTBCombatDataPlugin.renderPlugin {

        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {

            if(Global.getCombatEngine().isEntityInPlay(missile)){renderSightLine();}

        }
        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {

        }
        private void renderSightLine(){
            Vector2f start = missile.getLocation();

            float sightFacing =missile.getFacing();
            if(filter.targetLocation!=null){
                float sourceFac= VectorUtils.getAngle(missile.getLocation(), filter.targetLocation);
                // If the radar location is inside the arc, the sight points straight at it;
                // otherwise it is turned 22.5 degrees from the facing toward the side where the
                // location lies.
                if(Misc.isInArc(missile.getFacing(),45,missile.getLocation(), filter.targetLocation)){
                    sightFacing=sourceFac;
                }
                else
                {
                    float relAngle =normalizeAngle(missile.getFacing() - sourceFac);
                    if (relAngle<0){
                        sightFacing = normalizeAngle(sightFacing+22.5f);
                    }else
                    {
                        sightFacing = normalizeAngle(sightFacing-22.5f);
                    }
                }
            }

            Vector2f end1 = getPoint(start, missile.getWeapon().getRange(), sightFacing+3);
            Vector2f end2 = getPoint(start, missile.getWeapon().getRange(), sightFacing-3);
            renderLine(start,end1,0.5f,java.awt.Color.GREEN,1);
            renderLine(start,end2,0.5f,java.awt.Color.GREEN,1);

        }

    }
}
