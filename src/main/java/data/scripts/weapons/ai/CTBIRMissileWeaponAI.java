/*
 * Picks one enemy target per frame for an IR-guided missile launcher's autofire and fires once the
 * barrel points at it. Each weapon slot gets a threatFilter, stored in the ship's custom data and
 * registered with CTBCombatEntityChecker. The checker feeds the filter every projectile and ship,
 * and the filter keeps the single highest-threat candidate found in the current frame. advance()
 * then prefers that filter's missile over its ship, checks fog of war and aim, and passes the
 * target to the launcher's effect plugin. Fire is allowed only when that plugin's applyAITarget
 * accepts the target.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRMissileWeaponAI implements AutofireAIPlugin {
    private final WeaponAPI weapon;
    /**
     * Taken from the weapon's own effect plugin; advance() does nothing while it is null.
     */
    private final CTBIRGuideMissileLauncherEveryFrameEffect effect;
    private Vector2f targetLoc;
    boolean init = false;

    public CTBIRMissileWeaponAI(WeaponAPI weapon) {
        this.weapon = weapon;
        this.effect = (CTBIRGuideMissileLauncherEveryFrameEffect) weapon.getEffectPlugin();
        // Only run for its side effect when the AI is built; the returned map is read later by the
        // filters.
        CTBIRGuideMissileLauncherEveryFrameEffect.attackedAlready(weapon.getShip());
    }
    @Override
    public void advance(float amount) {
        // Reset first so any early return below leaves the weapon not firing this frame.
        shouldFire=false;
        CombatEngineAPI engine= Global.getCombatEngine();
        if(effect==null||engine==null||engine.isPaused()) return;
        if(weapon.getAmmo()==0||weapon.getShip().isHoldFire()) return;
        CombatEntityAPI t=null;
        threatFilter filter=getFilter(weapon);
        // A missile candidate wins over a ship candidate; the ship is used only when no missile
        // passed the filter.
        if(filter.targetMissile!=null) t= filter.targetMissile;
        if(t==null&&filter.targetShip!=null) t= filter.targetShip;
        if(t!=null&& engine.getFogOfWar(weapon.getShip().getOwner()).isVisible(t)){
            targetLoc= t.getLocation();
            // Because of the short-circuit, applyAITarget is only called once the aim error is
            // under 6 degrees.
            if(checkShouldFire(targetLoc)&&effect.applyAITarget(t)) shouldFire=true;
        }
        else {
            targetLoc=null;
            // Clears the plugin's target whenever no visible candidate exists.
            effect.applyAITarget(null);
        }
    }
    /**
     * True when the shortest turn from the current barrel angle to the target bearing is under 6
     * degrees either way, e.g. 354° vs 2° gives 8 and fails.
     */
    private boolean checkShouldFire(Vector2f t) {
        float rotation = Math.abs(MathUtils.getShortestRotation(weapon.getCurrAngle(), VectorUtils.getAngle(weapon.getLocation(),t)));
        return rotation < 6;
    }

    /**
     * Stays true until the first advance() call resets it.
     */
    boolean shouldFire=true;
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
        // May create and register the filter if none exists yet for this slot.
        return getFilter(weapon).targetShip;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public MissileAPI getTargetMissile() {
        return getFilter(weapon).targetMissile;
    }


    private boolean turnTo(Vector2f loc,float amount){
        float w_t_angle= CjyToolClass.normalizeAngle(VectorUtils.getAngle(weapon.getLocation(),loc));
        return turnTo(w_t_angle,amount);
    }
    /**
     * Rotates by turnRate*amount toward the angle and returns true once within 6 degrees; a
     * positive normalized difference means the barrel is past the target and turns down.
     */
    private boolean turnTo(float angle,float amount){
        float w_angle=weapon.getCurrAngle();
        float turn=CjyToolClass.normalizeAngle(w_angle-angle);
        if(Math.abs(turn)>6) {
            if (turn > 0)
                weapon.setCurrAngle(weapon.getCurrAngle() - weapon.getTurnRate()*amount);
            else
                weapon.setCurrAngle(weapon.getCurrAngle() + weapon.getTurnRate()*amount);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Filters are cached per slot id in a map under the ship's "CTBIRMissileAIFilters" custom-data
     * key, so repeated calls return the same instance. A new one is registered with the checker
     * only once.
     */
    private threatFilter getFilter(WeaponAPI weapon){
        ShipAPI ship= weapon.getShip();
        Map<String,threatFilter> filters;
        if(ship.getCustomData().containsKey("CTBIRMissileAIFilters")) {
            filters =  (Map<String, threatFilter>) ship.getCustomData().get("CTBIRMissileAIFilters");
        }else{
            filters=new HashMap<>();
            ship.setCustomData("CTBIRMissileAIFilters",filters);
        }
        if(filters.containsKey(weapon.getSlot().getId())) return filters.get(weapon.getSlot().getId());
        threatFilter filter=new threatFilter(weapon);
        filters.put(weapon.getSlot().getId(),filter);
        CTBCombatEntityChecker.getInstance().addProjFilter(filter);
        CTBCombatEntityChecker.getInstance().addShipFilter(filter);
        return filter;
    }
    /**
     * Serves as both a projectile and a ship filter; the checker's isFirstInFrame flag marks where
     * each frame's search restarts.
     */
    private static class threatFilter implements CTBCombatEntityChecker.CTBProjFilter, CTBCombatEntityChecker.CTBShipFilter {
        float mostThreat=0;
        private MissileAPI targetMissile=null;
        private ShipAPI targetShip;
        final WeaponAPI weap;
        public threatFilter(WeaponAPI weap){
            this.weap=weap;
        }
        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
            if(isFirstInFrame){

                targetMissile=null;
                // Threshold a missile's damage plus EMP must beat; it rises as ammo runs out. Full
                // ammo gives 1000, 5 of 10 gives 1000+2000*0.5=2000, and empty gives 3000.
                mostThreat=1000+2000*(1-(float)weap.getAmmo()/weap.getMaxAmmo());
            }
            if (projectile==null||!(projectile instanceof MissileAPI))return;
            if(!Global.getCombatEngine().isEntityInPlay(projectile))return;
            // Owners must sum to 1, meaning one side is 0 and the other 1. Same-side pairs (0+0,
            // 1+1) are skipped.
            if(projectile.getOwner()+weap.getShip().getOwner()!=1) return;
            // Entities already in the ship's attacked map are skipped.
            if(CTBIRGuideMissileLauncherEveryFrameEffect.attackedAlready(weap.getShip()).containsKey(projectile)) return;
            MissileAPI missile=(MissileAPI)projectile;
            if (missile.getSpec().getTypeString().equals("BOMB")) return;
            float dist=Misc.getDistance(projectile.getLocation(),weap.getLocation());
            // Missiles count only when further than 1200, closer than 1.5 times weapon range, and
            // inside the firing arc.
            if (dist>1200&& dist<weap.getRange()*1.5f&&weap.distanceFromArc(projectile.getLocation())==0) {
                float threat=projectile.getDamage().getBaseDamage()+projectile.getEmpAmount();
                // A weaker missile lowers the bar by 10% of its threat, e.g. 2000 against a threat
                // of 500 becomes 1950. Later missiles in the same frame can then pass more easily.
                if(mostThreat<threat) {
                    // A candidate is only taken when its IR value from the weapon's position is
                    // positive.
                    if(CTBIRGuideMissileLauncherEveryFrameEffect.caculateIRValue(missile,weap.getLocation(),missile.getLocation(), CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin,weap.getRange(), weap.getShip().getOwner())>0){
                        mostThreat=threat;
                        targetMissile= (MissileAPI) projectile;
                    }
                }else mostThreat-=threat*0.1f;
            }

        }

        @Override
        public boolean shouldRemove2(float amount) {
            // The filter is dropped once the weapon's ship is gone, a hulk, or dead.
            return weap==null||weap.getShip()==null||weap.getShip().isHulk()||!weap.getShip().isAlive();
        }

        @Override
        public void Remove2() {
            removeFilter(weap);
        }

        /**
         * Best ship score found so far this frame.
         */
        float threat=0;
        @Override
        public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
            if(isFirstInFrame){

                targetShip=null;
                threat=0;
            }
            if(!Global.getCombatEngine().isEntityInPlay(ship)||ship==null||!ship.isAlive()|| CTBModPlugin.isCTBModuleShield(ship))return;
            // Only fighters, drones, or frigates with fighter collision class pass. Phased ships
            // are skipped unless their hull has the "module_hull_bar_only" tag.
            if((!ship.isFighter()&&!ship.isDrone())&&(!ship.isFrigate()|| ship.getCollisionClass()!=CollisionClass.FIGHTER)||(ship.isPhased()&&!ship.getHullSpec().hasTag("module_hull_bar_only"))) return;
            if(ship.getOwner()+weap.getShip().getOwner()!=1) return;
            if(CTBIRGuideMissileLauncherEveryFrameEffect.attackedAlready(weap.getShip()).containsKey(ship)) return;

            float dist=Misc.getDistance(ship.getLocation(),weap.getLocation());
            if (dist>600&&dist<weap.getRange()&&weap.distanceFromArc(ship.getLocation())==0) {
                float basicThreat=1f;
                if(ship.getWing()!=null){
                    basicThreat=ship.getWing().getSpec().getNumFighters();
                    if(ship.getWing().getSpec().isBomber()) basicThreat*=2;
                    if(ship.getWing().getSpec().isInterceptor()) basicThreat*=2;
                }
                // Closer targets score more, floored at 10%. Four bomber fighters at 700 with
                // range 1000 give 4*2*0.3=2.4.
                basicThreat*=Math.max(0.1f,(weap.getRange()-dist)/weap.getRange());
                if (threat<basicThreat){
                    float IR=CTBIRGuideMissileLauncherEveryFrameEffect.caculateIRValue(ship,weap.getLocation(),ship.getLocation(), CTBIRGuideMissileLauncherEveryFrameEffect.FOVSin,weap.getRange(), weap.getShip().getOwner());
                    if(IR>0){
                        threat=basicThreat;
                        targetShip= ship;
                    }

                }

            }
        }

        @Override
        public boolean shouldRemove(float amount) {
            return weap==null||weap.getShip()==null||weap.getShip().isHulk()||!weap.getShip().isAlive();
        }

        @Override
        public void Remove() {
            removeFilter(weap);
        }
        /**
         * Removing the slot's entry makes the next getFilter call build and register a fresh
         * filter.
         */
        private void removeFilter(WeaponAPI weapon){
            if(weapon.getShip().getCustomData().containsKey("CTBIRMissileAIFilters")) {
                Map<String,threatFilter> filters = (Map<String, threatFilter>) weapon.getShip().getCustomData().get("CTBIRMissileAIFilters");
                filters.remove(weapon.getSlot().getId());
            }
        }

    }
}
