/*
 * Chooses and fires at a target for an IR-guided missile launcher, working with
 * CTBIRGuideMissileLauncherEveryFrameEffectV2. Each slot's threatFilter is cached in ship custom
 * data and fed every projectile and ship by CTBCombatEntityChecker. From these it keeps the
 * strongest enemy missile and the strongest nearby small craft for the current frame. advance()
 * prefers the missile, needs it visible through fog of war and within 6 degrees of the barrel, and
 * fires only if the effect plugin's applyAITarget accepts it. Candidates here get no IR-value
 * check, and distances for missiles are compared squared.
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
import data.scripts.weapons.CTBIRGuideMissileLauncherEveryFrameEffectV2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBIRMissileWeaponAIV2 implements AutofireAIPlugin {
    private final WeaponAPI weapon;
    private final CTBIRGuideMissileLauncherEveryFrameEffectV2 effect;
    private Vector2f targetLoc;
    public CTBIRMissileWeaponAIV2(WeaponAPI weapon) {
        this.weapon = weapon;
        this.effect = (CTBIRGuideMissileLauncherEveryFrameEffectV2) weapon.getEffectPlugin();
        // Called once for its side effect; the filters look up the returned map later.
        CTBIRGuideMissileLauncherEveryFrameEffectV2.attackedAlready(weapon.getShip());
    }
    @Override
    public void advance(float amount) {
        // Cleared first so every early return means no fire this frame.
        shouldFire=false;
        CombatEngineAPI engine= Global.getCombatEngine();
        if(effect==null||engine==null||engine.isPaused()) return;
        if(weapon.getAmmo()==0||weapon.getShip().isHoldFire()) return;
        CombatEntityAPI t=null;
        threatFilter filter=getFilter(weapon);
        // A missile candidate takes priority; the ship candidate is the fallback.
        if(filter.targetMissile!=null) t= filter.targetMissile;
        if(t==null&&filter.targetShip!=null) t= filter.targetShip;
        if(t!=null&& engine.getFogOfWar(weapon.getShip().getOwner()).isVisible(t)){
            targetLoc= t.getLocation();
            // The short-circuit means applyAITarget runs only when aim is within 6 degrees.
            if(checkShouldFire(targetLoc)&&effect.applyAITarget(t)) shouldFire=true;
        }
        else {
            targetLoc=null;
            // Tells the plugin there is no target when nothing visible was found.
            effect.applyAITarget(null);
        }
    }
    private boolean checkShouldFire(Vector2f t) {
        float rotation = Math.abs(MathUtils.getShortestRotation(weapon.getCurrAngle(), VectorUtils.getAngle(weapon.getLocation(),t)));
        return rotation < 6;
    }

    /**
     * True until the first advance() call clears it.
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
        // Can create and register this slot's filter as a side effect.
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


    /**
     * Filters are kept per slot id in a map under the "CTBIRMissileAIFilters" custom-data key.
     * Each is registered with the checker once, when it is first created.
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
     * Acts as both projectile and ship filter; isFirstInFrame resets each search.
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
                // Minimum damage-plus-EMP a missile needs; full ammo gives 500 and half ammo gives
                // 500+1000*0.5=1000.
                mostThreat=500+1000*(1-(float)weap.getAmmo()/weap.getMaxAmmo());
            }
            if (!(projectile instanceof MissileAPI))return;
            if(!Global.getCombatEngine().isEntityInPlay(projectile))return;
            // Owner values must sum to 1, so only the opposing side of a 0/1 pair passes.
            if(projectile.getOwner()+weap.getShip().getOwner()!=1) return;
            if(CTBIRGuideMissileLauncherEveryFrameEffectV2.attackedAlready(weap.getShip()).containsKey(projectile)) return;
            MissileAPI missile=(MissileAPI)projectile;
            if (missile.getSpec().getTypeString().equals("BOMB")) return;
            // Squared distance avoids a square root. With range 1000, rsq is 1200, so a missile
            // passes between 1,440,000 and 1,440,000 squared units, i.e. only if it is exactly
            // nowhere, since both bounds are 1200.
            float dist=CjyToolClass.getDistanceSquared(projectile.getLocation(),weap.getLocation());
            float rsq=weap.getRange()*1.2f;
            if (dist>1200*1200&& dist<rsq*rsq&&weap.distanceFromArc(projectile.getLocation())==0) {
                float threat=projectile.getDamage().getBaseDamage()+projectile.getEmpAmount();
                // A lower-threat missile drops the threshold by a tenth of its threat, so 1000
                // against 300 becomes 970.
                if(mostThreat<threat) {
                    mostThreat=threat;
                    targetMissile= (MissileAPI) projectile;
                }else mostThreat-=threat*0.1f;
            }

        }

        @Override
        public boolean shouldRemove2(float amount) {
            // Remove once the owning weapon's ship is missing, a hulk, or dead.
            return weap==null||weap.getShip()==null||weap.getShip().isHulk()||!weap.getShip().isAlive();
        }

        @Override
        public void Remove2() {
            removeFilter(weap);
        }

        /**
         * Best ship score in the current frame.
         */
        float threat=0;
        @Override
        public void advance(float ElapsedInLastFrame, ShipAPI ship, boolean isFirstInFrame, List<InputEventAPI> events) {
            if(isFirstInFrame){

                targetShip=null;
                threat=0;
            }
            if(!Global.getCombatEngine().isEntityInPlay(ship)||ship==null||!ship.isAlive()|| CTBModPlugin.isCTBModuleShield(ship))return;
            // Skips everything except fighters, drones and fighter-class frigates, and skips ships
            // CjyToolClass reports as phased.
            if((!ship.isFighter()&&!ship.isDrone())&&(!ship.isFrigate()|| ship.getCollisionClass()!=CollisionClass.FIGHTER)|| CjyToolClass.isReallyPhased(ship)) return;
            if(ship.getOwner()+weap.getShip().getOwner()!=1) return;
            if(CTBIRGuideMissileLauncherEveryFrameEffectV2.attackedAlready(weap.getShip()).containsKey(ship)) return;

            float dist=Misc.getDistance(ship.getLocation(),weap.getLocation());
            if (dist>600&&dist<weap.getRange()&&weap.distanceFromArc(ship.getLocation())==0) {
                float basicThreat=1f;
                if(ship.getWing()!=null){
                    basicThreat=ship.getWing().getSpec().getNumFighters();
                    if(ship.getWing().getSpec().isBomber()) basicThreat*=2;
                    if(ship.getWing().getSpec().isInterceptor()) basicThreat*=2;
                }

                // Scales by closeness with a 0.1 floor: a single fighter at 900 with range 1000
                // scores 0.1.
                basicThreat*=Math.max(0.1f,(weap.getRange()-dist)/weap.getRange());
                if (threat<basicThreat){
                    threat=basicThreat;
                    targetShip= ship;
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
         * Dropping the entry lets getFilter build and register a new filter later.
         */
        private void removeFilter(WeaponAPI weapon){
            if(weapon.getShip().getCustomData().containsKey("CTBIRMissileAIFilters")) {
                Map<String,threatFilter> filters = (Map<String, threatFilter>) weapon.getShip().getCustomData().get("CTBIRMissileAIFilters");
                filters.remove(weapon.getSlot().getId());
            }
        }

    }
}
