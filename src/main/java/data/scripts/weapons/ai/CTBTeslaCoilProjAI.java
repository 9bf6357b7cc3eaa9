/*
 * Runs a one-frame arc projectile for a charged energy weapon. On its advance call it picks a
 * target, draws EMP arcs from the projectile to a chosen point, applies the summed damage
 * directly, and then removes itself. The weapon's charge level, read from
 * CTBTeslaCoilWeaponEveryFrameEffect, scales range, arc count and damage, and is read again with
 * true once a target is hit. checkenemy and getpointbtmouse_orDir decide whether an entity can be
 * reached along the aim line toward the mouse target or the facing. Flux on the source ship is
 * adjusted by its energy weapon flux cost multiplier.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.CTBTeslaCoilWeaponEveryFrameEffect;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

/**
 * Relies on the missile and launchingShip fields and on getTarget from CTBBaseMissile.
 */
public class CTBTeslaCoilProjAI extends CTBBaseMissile{

    public CTBTeslaCoilProjAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
    }
    @Override
    public void advance(float amount) {     
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;
        // Copies the source ship's velocity so the projectile moves with the ship, and the arcs
        // start from where it sits this frame.
        missile.getVelocity().setX(missile.getSource().getVelocity().getX());
        missile.getVelocity().setY(missile.getSource().getVelocity().getY());
        final String id = missile.getWeapon().getShip().getId() + missile.getWeapon().getSlot().getId();
        final int level = CTBTeslaCoilWeaponEveryFrameEffect.getChargeLevel(this.launchingShip, this.missile.getWeapon(), false);
        // Integer division makes the multiplier step: levels 0 to 5 give 1.0 and levels 6 to 11
        // give 1.4, so at level 7 a 600 range becomes 840.
        final float chargeMult = (float) (level / 6) * 0.4f + 1f;
        final float energyMod = missile.getSource().getMutableStats().getEnergyWeaponFluxCostMod().getBonusMult();
        float range = missile.getWeapon().getRange() * chargeMult;
        final float mod = -300;
        // The flux change is negative, so each call first refunds 300 times the energy flux cost
        // multiplier before the per-arc flux below is added.
        missile.getSource().getFluxTracker().increaseFlux(mod*energyMod, false);
        CombatEntityAPI theenemy = null;
        float closestRange = 9999;
        // The current target is tried first, with range as both limits; only if it fails are
        // nearby enemy ships scanned.
        if (checkenemy(getTarget(),range,range)){
            theenemy = getTarget();
        }else {
            List<ShipAPI> enemies = AIUtils.getNearbyEnemies(missile, range);
            if(theenemy==null) {
                for(ShipAPI enemy : enemies) {
                    // Passing closestRange as the limit means a later ship replaces the pick only
                    // if checkenemy measures it within the distance recorded for the previous
                    // pick; the first valid ship passes against 9999.
                    if(checkenemy(enemy,closestRange, range)) {
                        theenemy = enemy;
                        closestRange = MathUtils.getDistance(enemy, missile);
                    }
                }
            }
        }  
        if (theenemy != null){
            String sound = "ctb_teslaattack";
            // Levels above 2 switch to the stronger sound.
            if (level > 2) sound = "ctb_teslaattacksuper";
            Vector2f weaponloc = missile.getWeapon().getLocation();
            Vector2f slope = new Vector2f();
            slope.x = missile.getLocation().x - weaponloc.x;
            slope.y = missile.getLocation().y - weaponloc.y;
            slope.normalise();
            Global.getSoundPlayer().playSound(sound, 1f, 0.3f, missile.getLocation(), missile.getVelocity());
            SimpleEntity targetpoint;
            if(theenemy instanceof ShipAPI) {
                // The default hit point is where the line from the projectile to the ship's centre
                // meets its bounds, or the centre if that line misses; a hit on the aim line from
                // getpointbtmouse_orDir overrides it.
                if(CollisionUtils.getCollisionPoint(missile.getLocation(), theenemy.getLocation(), theenemy)!=null) {
                    targetpoint = new SimpleEntity(CollisionUtils.getCollisionPoint(missile.getLocation(), theenemy.getLocation(), theenemy));
                }else {
                    targetpoint = new SimpleEntity(theenemy.getLocation());
                }
                if(getpointbtmouse_orDir(theenemy)!=null) {
                    targetpoint = new SimpleEntity(getpointbtmouse_orDir(theenemy));
                }
                boolean noshield = false;
                // The ship counts as unshielded when it has neither shield nor phase cloak, when
                // its shield is off, or, lacking a shield, when its cloak is not on.
                if(theenemy.getShield()==null && ((ShipAPI) theenemy).getPhaseCloak()==null) {
                    noshield = true;
                }else if(theenemy.getShield()!=null) {
                    noshield = theenemy.getShield().isOff();
                }else if(((ShipAPI) theenemy).getPhaseCloak()!=null) {
                    noshield = !((ShipAPI) theenemy).getPhaseCloak().isOn();
                }
                if(noshield) {
                    //具体到命中位置
                    java.util.List<WeaponAPI> weapons = ((ShipAPI) theenemy).getAllWeapons();
                    // For unshielded targets, the first working weapon within range of the firing
                    // weapon becomes the hit point, and range shrinks to its distance, so the
                    // engine loop below overrides it only with a closer engine.
                    for(WeaponAPI wep : weapons) {
                        if(wep==null) continue;
                        if(wep.isDisabled()) continue;
                        if(MathUtils.getDistance(missile.getWeapon().getLocation(), wep.getLocation())<range) {
                            targetpoint.getLocation().x = wep.getLocation().x;
                            targetpoint.getLocation().y = wep.getLocation().y;
                            range = (float) MathUtils.getDistance(missile.getWeapon().getLocation(), wep.getLocation());
                            break;
                        }
                    }
                    // Engines are checked after weapons; if no weapon was chosen, the first
                    // working engine within the original range wins.
                    java.util.List<ShipEngineControllerAPI.ShipEngineAPI> engines = ((ShipAPI) theenemy).getEngineController().getShipEngines();
                    for(ShipEngineControllerAPI.ShipEngineAPI eng : engines) {
                        if(eng==null) continue;
                        if(eng.isDisabled()) continue;
                        if(MathUtils.getDistance(missile.getWeapon().getLocation(), eng.getLocation())<range) {
                            targetpoint.getLocation().x = eng.getLocation().x;
                            targetpoint.getLocation().y = eng.getLocation().y;
                            break;
                        }
                    }
                }
            }else {
                targetpoint = new SimpleEntity(theenemy.getLocation());
            }
            final Vector2f targetloc = targetpoint.getLocation();
            float increaseFlux1 = 0;
            float totalDamage = 0;
            float totalEMP = 0;
            float HardfluxDamage = 0;
            // Fires 3 + level arcs; each arc past the third adds 20 EMP and 20 kinetic damage and
            // cuts flux by 10 times energyMod. At level 2 that gives 5 arcs, 500 energy damage,
            // 440 EMP, 40 kinetic and 480 times energyMod flux.
            for (int i = 0; i < 3 + level; i++){
                float dmga = 0f;
                float dmgb = 0f;
                if (i > 2){dmga =20f;dmgb=20f;increaseFlux1 += (-10*energyMod);}
                // The arcs carry zero damage and zero EMP and only draw the effect; the totals are
                // applied once after the loop.
                engine.spawnEmpArc(missile.getSource(),missile.getLocation(),missile.getSource(),targetpoint,
                        DamageType.ENERGY, 0, 0, 100000f, null, 50f, randomcolor(),randomcolor2());
                totalDamage += 100f;
                totalEMP += 80f + dmgb;
                if(dmga>0) {
                    HardfluxDamage += dmga;
                }
                increaseFlux1 += (100f * energyMod);
            }
            missile.getSource().getFluxTracker().increaseFlux(increaseFlux1, false);
            // Entities with collision class NONE are damaged at the point through CjyToolClass,
            // and all others through applyDamage on the entity; the kinetic part is applied only
            // when extra arcs fired.
            if (theenemy.getCollisionClass() == CollisionClass.NONE){
                CjyToolClass.ApplyDamageByProjectile(engine, targetloc, totalDamage,
                        DamageType.ENERGY, true, missile.getSource(), missile.getWeapon(), missile.getFacing(), missile.getVelocity(), totalEMP, false);
                if(HardfluxDamage>0) {
                    CjyToolClass.ApplyDamageByProjectile(engine, targetloc, HardfluxDamage,
                            DamageType.KINETIC, false, missile.getSource(), missile.getWeapon(), missile.getFacing(), missile.getVelocity(), 1f, false);
                }
            }  else {
                engine.applyDamage(theenemy, targetloc, totalDamage,
                        DamageType.ENERGY, totalEMP, false, false, missile.getSource());
                if(HardfluxDamage>0) {
                    engine.applyDamage(theenemy, targetloc, HardfluxDamage,
                            DamageType.KINETIC, 1f, false, false, missile.getSource());
                }
            }
            // Called again with true after a hit; its return value is not used here.
            CTBTeslaCoilWeaponEveryFrameEffect.getChargeLevel(this.launchingShip, this.missile.getWeapon(), true);
        }
        // Runs on every call whether or not an arc fired, so the projectile never outlives this
        // frame.
        engine.removeEntity(missile);
    }
    /**
     * Builds a point at weapon range from the weapon's location, aimed along the angle from the
     * projectile toward the source ship's mouse target, or along the projectile facing when there
     * is no mouse target. It returns where the segment from the projectile to that point meets the
     * target's bounds, or null if the segment misses.
     */
    Vector2f getpointbtmouse_orDir(CombatEntityAPI target){
        Vector2f point =null;
        Vector2f pt =null;
        if(missile.getSource().getMouseTarget()!=null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation() ,missile.getWeapon().getRange(),
                VectorUtils.getAngle(missile.getLocation(), missile.getSource().getMouseTarget()));
        }
        if (pt==null) {
            pt = MathUtils.getPoint(missile.getWeapon().getLocation() ,missile.getWeapon().getRange(),missile.getFacing());
        }
        if(pt!=null) {
            point = CollisionUtils.getCollisionPoint(missile.getLocation(), pt, target);
        }
        return point;
    }
    /**
     * Rejects phased ships, ships with collision class NONE, and ships whose displacer or
     * teleporter style system is active. It then measures from the projectile to the aim-line hit
     * point if there is one, otherwise to the target's location.
     */
    private boolean checkenemy(CombatEntityAPI target, float range,float weaponrange){
        if (target == null) return false;
        if (target instanceof ShipAPI){
            if (((ShipAPI) target).isPhased()) return false;
            if (target.getCollisionClass() == CollisionClass.NONE) return false;
            ShipSystemAPI sys = ((ShipAPI) target).getSystem();
            if (sys != null){
                if (sys.getId().contains("displacer") ||
                    sys.getId().contains("phaseteleporter") ||
                    sys.getId().contains("AL_displacerSec")){
                    if (sys.isActive()) return false;
                }
            }
        }
        Vector2f tloc = target.getLocation();
        if(getpointbtmouse_orDir(target)!=null) {
            tloc = getpointbtmouse_orDir(target);
        }
        // The angle off the facing is wrapped into -180..180 and then made absolute, so 350
        // degrees off becomes 10.
        float angle = VectorUtils.getAngle(missile.getLocation(), tloc) - missile.getFacing();
        if (angle > 180) angle -=360;
        else if (angle < -180) angle +=360;
        if (angle < 0) angle = -angle;
        float targetrange;
        // The distance runs to where the line meets the target's bounds; if the line never meets
        // them, MathUtils' entity distance is used instead.
        if (CollisionUtils.getCollisionPoint(missile.getLocation(),tloc,target)!=null) {
            targetrange = (float) MathUtils.getDistance(CollisionUtils.getCollisionPoint(missile.getLocation(),tloc,target), missile.getLocation());
        }else {
            targetrange = (float) MathUtils.getDistance(target,missile);
        }
        // Passes only when targetrange is within range and strictly below weaponrange. Slots that
        // are neither hardpoint nor turret skip the angle test, so a turret with its target 70
        // degrees off facing fails even when in range.
        if (range >= targetrange){ //精确判断
            if (targetrange < weaponrange){ //最大射程来适应模糊判断
                // fixed slots only fire within 60 degrees of facing
                if (!missile.getWeapon().getSlot().isHardpoint() && !missile.getWeapon().getSlot().isTurret() || !(angle > 60) ) return true;
            }
        }
        return false;
    }


    /**
     * Red is at most limit and green at most 255 minus limit, so the two never sum past 255; blue
     * stays 255 and alpha 120.
     */
    public static Color randomcolor(){
        int limit = (int) Math.ceil(Math.random()*254);
        return new Color(random(limit),random(255-limit),255,120);
    }
    /**
     * limit is at most 100 and limit2 at most 60, which keeps blue at 45 or more, so Color never
     * gets a negative channel; red is 255 and alpha 200.
     */
    public static Color randomcolor2(){
        int limit = (int) Math.ceil(Math.random()*100);
        int limit2 = (int) Math.ceil(Math.random()*60);
        return new Color(255,255-limit,255-limit-50-limit2,200);
    }
    /**
     * Returns a whole number from 1 to range; it returns 0 only when Math.random returns exactly
     * 0.
     */
    private static int random(int range){
        return (int) Math.ceil(Math.random() * range);
    }

}
