/*
 * Treats registered projectiles as proximity fuses and runs each one's action when an eligible
 * ship or enemy missile comes close. getInstance keeps a single instance in CjyToolClass custom
 * data. When it first creates that instance, it registers it with CTBCombatEntityChecker as both a
 * ship filter and a projectile filter, so the two advance methods are handed ships and
 * projectiles. Both passes share the projs list: they drop finished entries, skip fuses still
 * inside their delay, and call Explode, which marks an entry done so it is purged on the next
 * pass. A projectile is watched only after addProj has been called for it.
 */
package data.scripts.weapons.ai.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBProximityFuse implements CTBCombatEntityChecker.CTBShipFilter, CTBCombatEntityChecker.CTBProjFilter {
    /**
     * Entries are matched by projectile identity; adding the same projectile twice yields two
     * entries.
     */
    final List<CTBProximityFuseData> projs = new ArrayList<>();
    /**
     * The custom-data key makes later calls return the stored fuse, so registration with the
     * checker happens only when no fuse is stored yet.
     */
    public static CTBProximityFuse getInstance() {
        CTBCombatEntityChecker checker = CTBCombatEntityChecker.getInstance();
        if(CjyToolClass.getCustomData().containsKey("CTBProximityFuse")) {
            return (CTBProximityFuse) CjyToolClass.getCustomData().get("CTBProximityFuse");
        }else {
            CTBProximityFuse fuse = new CTBProximityFuse();
            checker.addProjFilter(fuse);
            checker.addShipFilter(fuse);
            CjyToolClass.getCustomData().put("CTBProximityFuse",fuse);
            return fuse;
        }
    }


    public void addProj(DamagingProjectileAPI proj, float Maxrange, float MinRange, float antimissileRange,
                        boolean friendlyfire, float Delay, CTBProximityFuseAction action) {
        if(proj!=null) {
            projs.add(new CTBProximityFuseData(proj,Maxrange,MinRange,antimissileRange,friendlyfire,Delay,action));
        }
    }
    /**
     * Removes only the first entry whose projectile is proj.
     */
    public void removeProj(DamagingProjectileAPI proj) {
        CTBProximityFuseData remove = null;
        for(CTBProximityFuseData data1 : projs) {
            if(data1.isThis(proj)) {
                remove = data1;
                break;
            }
        }
        if(remove!=null) {
            projs.remove(remove);
        }
    }

    @Override
    public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean first, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Without a combat engine there is no battle, so every entry is dropped.
        if(engine==null) {
            projs.clear();
            return;
        }
        if(projs.isEmpty()||ship==null) return;
        if(ship.getLocation() == null) return;
        if(ship.isShuttlePod()) return;
        Iterator<CTBProximityFuseData> iter = projs.iterator();
        while(iter.hasNext()) {
            CTBProximityFuseData data1 = iter.next();
            if(data1.shouldRemove()) {
                iter.remove();
                continue;
            }
            // Ignores the firing ship, and also the ship that is the parent station of a source
            // module.
            if(data1.projectile.getSource()==ship || (data1.projectile.getSource()!=null&&data1.projectile.getSource().getParentStation()==ship)){
                //跳过: 是来源船而且爆不炸
                continue;
            }
            if(data1.projectile.getElapsed()<data1.Delay){
                //跳过: 还没OK
                continue;
            }
            if(ship.getOwner()==data1.projectile.getOwner()||(!ship.isAlive()&&ship.getOriginalOwner()==data1.projectile.getOwner())) {
                //跳过：自己同侧的船，或该船已死且原属该弹所属势力
                if(!data1.isFriendlyFire()){
                    //跳过：不能是友军伤害
                  continue;
                }
            }
            if(CjyToolClass.isReallyPhased(ship)){
                //跳过：处于相位
                continue;
            }
            Vector2f p;
            // This cheap squared-distance gate at collision radius plus the larger of 10 and the
            // fuse range runs before the costlier collision point query.
            float d = Math.max(10f, Math.max(data1.Maxrange, data1.MinRange))+ship.getCollisionRadius();
            if(CjyToolClass.getDistanceSquared(data1.projectile.getLocation(), ship.getLocation())<d*d){
                //小于触发距离+半径
                p = CollisionUtils.getCollisionPoint(data1.projectile.getLocation(), ship.getLocation(),ship);
                if(p!=null) {
                    //有碰撞结果
                    float angle = CjyToolClass.normalizeAngle(VectorUtils.getAngle(data1.projectile.getLocation(), p) - data1.projectile.getFacing());
                    //随偏角线性增大，在90度为MaxRange，最小为MinRange
                    float r = Math.max(Math.abs(angle)/90f*data1.Maxrange,data1.MinRange);
                    if(CjyToolClass.getDistanceSquared(data1.projectile.getLocation(), p)<r*r) {
                        //爆炸半径内
                        data1.Explode();
                    }
                }
            }

        }
    }

    /**
     * Always false, so this filter never asks to be removed; Remove has nothing to clean up.
     */
    @Override
    public boolean shouldRemove(float amount) {
        return false;
    }

    @Override
    public void Remove() {}

    @Override
    public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean first) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if(engine==null) {
            projs.clear();
            return;
        }
        if(projs.isEmpty()) return;
        // Only missiles can set off a fuse in this pass.
        if(!(projectile instanceof MissileAPI)) return;
        // Finished entries are collected and removed after the loop, because removing inside a
        // for-each over projs would throw ConcurrentModificationException.
        Set<CTBProximityFuseData> rm = new HashSet<>();
        for(CTBProximityFuseData data1 : projs) {
            if(data1.shouldRemove()) {
                rm.add(data1);
                continue;
            }
            if(data1.projectile == projectile){
                //跳过: 是自己
                continue;
            }
            if(data1.projectile.getElapsed()<data1.Delay){
                //跳过: 还没OK
                continue;
            }
            // Unlike the ship pass, this pass has no friendly-fire exception: missiles of the same
            // owner never trigger it.
            if(data1.projectile.getOwner()==projectile.getOwner()) {
                //跳过：自己同侧的弹
                continue;
            }
            // A non-positive antimissileRange turns the anti-missile trigger off for that entry.
            if(data1.antimissileRange<=0) continue;
            if(CjyToolClass.getDistanceSquared(data1.projectile.getLocation(), projectile.getLocation())<data1.antimissileRange*data1.antimissileRange){
                data1.Explode();
            }

        }
        if(!rm.isEmpty()) {
            projs.removeAll(rm);
        }
    }

    @Override
    public boolean shouldRemove2(float amount) {
        return false;
    }

    @Override
    public void Remove2() {}

    public interface CTBProximityFuseAction{
        void action(DamagingProjectileAPI projectileAPI);
    }

    /**
     * Holds one fuse's settings; done is its only mutable field.
     */
    public static class CTBProximityFuseData{
        final DamagingProjectileAPI projectile;
        final float Maxrange;
        final float MinRange;
        final float antimissileRange;
        final boolean friendlyfire;
        final float Delay;
        final CTBProximityFuseAction action;
        boolean done;

        public CTBProximityFuseData(DamagingProjectileAPI proj, float Maxrange, float MinRange, float antimissileRange,
                                    boolean friendlyfire, float Delay, CTBProximityFuseAction action) {
            this.projectile = proj;
            this.Maxrange = Maxrange;
            this.MinRange = MinRange;
            this.done = false;
            this.antimissileRange = antimissileRange;
            this.friendlyfire = friendlyfire;
            this.Delay = Delay;
            this.action = action;
        }

        /**
         * Friendly fire counts as allowed unless the projectile's collision class is one of the
         * three no-friendly-fire classes.
         */
        public boolean isFriendlyFire() {
            return (projectile.getCollisionClass() != CollisionClass.MISSILE_NO_FF)
                    && (projectile.getCollisionClass() != CollisionClass.PROJECTILE_NO_FF)
                    && (projectile.getCollisionClass() != CollisionClass.HITS_SHIPS_ONLY_NO_FF);
        }

        public boolean isThis(DamagingProjectileAPI proj) {
            return (proj == projectile);
        }

        /**
         * Runs the action, then sets done so every later pass drops the entry; the action
         * therefore runs at most once per entry.
         */
        public void Explode() {
            this.action.action(projectile);
            this.done = true;
        }

        /**
         * An entry ends when its projectile is null, has exploded, has dealt damage, has left
         * play, has expired or has no hitpoints left.
         */
        public boolean shouldRemove() {
            return this.projectile == null || this.done || projectile.didDamage() || !Global.getCombatEngine().isEntityInPlay(projectile) || projectile.isExpired()||projectile.getHitpoints()<=0;
        }
    }
}
