/*
 * Turns a ship's system activation into a self-guided suicide run. apply boosts speed, picks one
 * target per activation, attaches a warhead damage listener and starts a guideScript plugin that
 * steers the ship every frame. The target is cached in ship custom data under "CTBHasTarget" and
 * tagged with tag, so later scans by other drones skip it. When the system ends, guideScript
 * untags the target, clears the cache and restores AI, layer and collision class. The warhead
 * listener detonates the ship when it takes kinetic or energy damage during the run.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBSucideDroneSystem extends BaseShipSystemScript {

    /**
     * Guards the one-time target setup so apply, which runs repeatedly while the system is on,
     * does it only once per activation; unapply clears it for the next one.
     */
    private boolean done = false;
    protected WeaponAPI weapon;

    /**
     * Marker put on a chosen target; the fallback scan in findTarget skips ships that carry it, so
     * several drones spread over different targets.
     */
    public static final String tag = "CTBDroneAIM";

    @Override
    public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
        stats.getMaxSpeed().modifyPercent(id, 300f * effectLevel);
        stats.getAcceleration().modifyPercent(id, 100f * effectLevel);
        // Unlike speed and acceleration, this multiplier does not scale with effectLevel; it is a
        // flat 4x from the first frame.
        stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, 4f);
        if (done) return;
        ShipAPI ship = null;
        if (stats.getEntity() instanceof ShipAPI) {
            ship = (ShipAPI) stats.getEntity();
            ShipAPI target = findTarget(ship);
            // The listener stays on the ship across activations, so this check keeps repeated
            // activations from stacking extra warheads and their stat changes.
            if (!ship.hasListenerOfClass(warhead.class)) {
                ship.addListener(new warhead(ship,id));
            }
            // The value stored here, even null, is what findTarget returns on later calls, because
            // it tests only for the key.
            ship.setCustomData("CTBHasTarget",target);
            if (target != null) target.addTag("CTBDroneAIM");
            Global.getCombatEngine().addPlugin(new guideScript(ship,target));
            done = true;
        } else {
            return;
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getDynamic().getStat("explosion_radius_mult").unmodify(id);
        done = false;
    }

    /**
     * Picks a target in priority order: the cached one, then the source ship's target, the AI
     * system-target flag, or the ship's own target. Non-ship, fighter, drone, shuttle, phased or
     * off-arc choices are dropped, and a grid scan supplies a replacement.
     */
    public static ShipAPI findTarget(ShipAPI ship) {
        if (ship.getCustomData().containsKey("CTBHasTarget")) return (ShipAPI)ship.getCustomData().get("CTBHasTarget");
        float range = getMaxRange(ship);
        boolean player = ship == Global.getCombatEngine().getPlayerShip();
        ShipAPI source = (ShipAPI) ship.getCustomData().get("CTBSourceShip");
        ShipAPI target = null;
        if (source != null) {
            target = source.getShipTarget();
        } else {
            if (ship.getShipAI() != null && ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
                target = (ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM);
            } else {
                target = ship.getShipTarget();
            }
        }
        // Rejects anything a suicide run should not chase: entities without SHIP collision, small
        // craft and ships that are phased.
        if (target != null && (target.getCollisionClass() != CollisionClass.SHIP ||
                target.isFighter() || target.isDrone() || target.isShuttlePod() ||
                CjyToolClass.isReallyPhased(target))){
            target=null;
        }
        if (target != null) {
            if (!CjyToolClass.isInArc(ship.getLocation(),target.getLocation(),ship.getFacing(),60f,target.getCollisionRadius(),ship.getCollisionRadius())){
                target=null;
            }
        }
        if (target == null) {
            // The scan box is range*2 on each side, i.e. 12000 x 12000 centred on the ship, and
            // the loop takes the first acceptable ship in iterator order, not the nearest.
            Iterator<Object> iter = Global.getCombatEngine().getShipGrid().getCheckIterator(ship.getLocation(), range * 2f, range * 2f);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof ShipAPI) {
                    ShipAPI t = (ShipAPI) obj;
                    // skip a healthy drone's approach into a well-charged shield facing it, unless the target is overloaded or venting
                    if (t.getCollisionClass() != CollisionClass.SHIP || t.getOwner() + ship.getOwner() != 1 || t.hasTag(tag) ||
                            t.isFighter() || t.isDrone() || t.isShuttlePod() || CjyToolClass.isReallyPhased(t) ||
                            !(Misc.isInArc(ship.getFacing(), 30, ship.getLocation(), t.getLocation())) ||
                            (t.getShield() != null && ship.getHullLevel() > 0.8 && (t.getFluxTracker().getMaxFlux() - t.getFluxTracker().getCurrFlux() > 2000) && (!t.getFluxTracker().isOverloadedOrVenting() &&
                                    CjyToolClass.isInArc(t.getShieldCenterEvenIfNoShield(),ship.getLocation(),t.getShield().getFacing(),Math.max(40f,t.getShield().getActiveArc()+20f),t.getCollisionRadius(),0f)))) continue;
                    // The owner-sum test passes only pairs whose owner values add to 1, such as 0
                    // and 1; the Misc.isInArc test limits candidates to a 30-degree cone ahead. In
                    // the shield test, a ship with 10000 max and 7000 current flux has 3000 free,
                    // above 2000, so it is skipped if not overloaded or venting and the drone sits
                    // inside its shield arc plus 20 degrees (at least 40).
                    target = t;
                    break;
                }
            }
        }
        return target;
    }

    public static float getMaxRange(ShipAPI ship) {
        // Fixed radius that sizes the fallback scan box; the ship argument does not affect it.
        return 6000f;
    }

    private static class guideScript extends BaseEveryFrameCombatPlugin {
        private final ShipAPI ship;
        private final ShipAPI target;
        private final CombatEngineLayers originalLayer;
        private final CollisionClass originalCollisionClass;

        Set<ShipAPI.HullSize> ignore = new HashSet<ShipAPI.HullSize>();

        private guideScript(ShipAPI ship, ShipAPI target) {
            this.ship = ship;
            this.target = target;
            // Clearing the AI lets this plugin's commands drive the ship without competing orders;
            // the layer and collision class are saved first so they can be restored when the run
            // ends.
            ship.setShipAI(null);
            this.originalLayer = ship.getLayer();
            this.originalCollisionClass = ship.getCollisionClass();
            ship.setLayer(CombatEngineLayers.FIGHTERS_LAYER);
            ignore.add(ShipAPI.HullSize.FIGHTER);
        }


        public void advance(float amount, List<InputEventAPI> events) {
            if (Global.getCombatEngine().isPaused()) return;
            // If the drone has died or left play, the plugin stops, the target becomes selectable
            // again and the drone entity is removed from the engine.
            if (!ship.isAlive() || !Global.getCombatEngine().isEntityInPlay(ship)) {
                Global.getCombatEngine().removePlugin(this);
                if (target != null) target.getTags().remove(CTBSucideDroneSystem.tag);
                Global.getCombatEngine().removeEntity(ship);
                return;
            }
            // System ended: non-player ships get an AI back, the target tag and cached target are
            // cleared so the next activation chooses afresh, and the saved layer and collision
            // class are restored.
            if (!ship.getSystem().isActive()) {
                if (ship!=Global.getCombatEngine().getPlayerShip()){
                    ship.resetDefaultAI();
                    if (ship.getShipAI() == null) ship.setShipAI(Global.getSettings().createDefaultShipAI(ship,new ShipAIConfig()));}
                if (target != null) target.getTags().remove(CTBSucideDroneSystem.tag);
                ship.removeCustomData("CTBHasTarget");
                ship.setCollisionClass(originalCollisionClass);
                ship.setLayer(originalLayer);
                Global.getCombatEngine().removePlugin(this);
                return;
            }
            // Both distances default to 500, so a missing enemy or target keeps dist above 50.
            float dist = 500f;
            ShipAPI nearestEnemy = CjyToolClass.getNearestEnemy(ship,false,ignore);
            float dist2 = 500f;
            if (target!=null){
                dist2 = CjyToolClass.getDistance(ship,target,false);
            }
            if (nearestEnemy != null) {
                dist =  CjyToolClass.getDistance(ship,nearestEnemy,false);
            }
            // The drone keeps FIGHTER collision until within 50 units of the nearest non-fighter
            // enemy or its target, then takes SHIP collision.
            dist=Math.min(dist,dist2);
            if (dist>50f) {
                ship.setCollisionClass(CollisionClass.FIGHTER);
            } else {
                ship.setCollisionClass(CollisionClass.SHIP);
            }
            if (target != null && target.isAlive()) {
                // Aims at a predicted intercept point built from the drone's max speed and the
                // target's velocity, not at the target's current position.
                Vector2f point = CjyToolClass.getInterceptTargetLocSimple(ship.getMaxSpeed(),ship.getLocation(),target.getLocation(),target.getVelocity(),2);
                float targetFacing = VectorUtils.getAngle(ship.getLocation(),point);

                float rotation = CjyToolClass.normalizeAngle(targetFacing - ship.getFacing());
                // Turning scales with the fraction of max speed reached: at half speed and 60
                // deg/s max, the rate is 30 deg/s, so a 0.1 s frame turns at most 3 degrees.
                float turnRate = ship.getMaxTurnRate()*Math.min(1f,ship.getVelocity().length()/ship.getMaxSpeed());
                float facing;
                if (Math.abs(rotation) > turnRate * amount) {
                    facing = ship.getFacing() + Math.signum(rotation) * turnRate * amount;
                } else {
                    facing = ship.getFacing() + rotation;
                }
                ship.setFacing(facing);

                float vFacing = VectorUtils.getFacing(ship.getVelocity());

                // Compares the new facing with the direction of travel; a positive gap over 5
                // degrees strafes left, a negative one strafes right, pulling drift back in line
                // with the nose.
                rotation = CjyToolClass.normalizeAngle(facing - vFacing);

                if (Math.abs(rotation) > 5) {
                    if (rotation > 0) {
                        ship.giveCommand(ShipCommand.STRAFE_LEFT, null, 0);
                    } else if (rotation < 0) {
                        ship.giveCommand(ShipCommand.STRAFE_RIGHT, null, 0);
                    }
                }
                // Acceleration is commanded every frame while the target is alive.
                ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
            } else {
                // With no target or a dead one, the drone calls useSystem instead of steering.
                ship.useSystem();
            }
        }
    }



    /**
     * Damage listener that sets the ship's stats for detonation at creation and triggers the blast
     * itself during a run.
     */
    private static class warhead implements DamageTakenModifier {
        private final ShipAPI ship;
        private warhead(ShipAPI ship,String id) {
            this.ship=ship;
            MutableShipStatsAPI stats = ship.getMutableStats();
            // Recovery mod goes to zero, explosion damage and radius rise 4x, and the zero-flux
            // minimum level gets a flat +1.
            stats.getDynamic().getMod("individual_ship_recovery_mod").modifyMult(id, 0f);
            stats.getDynamic().getStat("explosion_damage_mult").modifyMult(id, 4f);
            stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, 4f);
            stats.getZeroFluxMinimumFluxLevel().modifyFlat(id,1f);
        }

        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            // Fires only while the system is active, on hits whose param is null and whose type is
            // kinetic or energy; other hits pass untouched.
            if (ship.getSystem().isActive() && param == null && (damage.getType()==DamageType.KINETIC || damage.getType()==DamageType.ENERGY)) {
                // The visual blast radius is twice the ship explosion radius; the damaging
                // explosion is capped at 4000 and drawn without its own graphic.
                float r = DamagingExplosionSpec.getShipExplosionRadius(ship)*2f;
                DamagingExplosionSpec spec = DamagingExplosionSpec.explosionSpecForShip(ship);
                spec.setMaxDamage(4000f);
                spec.setShowGraphic(false);
                Global.getCombatEngine().spawnDamagingExplosion(spec, ship, ship.getLocation());
                Global.getCombatEngine().spawnExplosion(ship.getLocation(), ship.getVelocity(), Misc.getNegativeHighlightColor(), r, 1f);
                // Dropping hull to 1 and then applying high-explosive damage of 20 times the
                // maximum armor per cell ensures the self-hit destroys the ship.
                ship.setHitpoints(1f);
                Global.getCombatEngine().applyDamage(ship,ship.getLocation(),ship.getArmorGrid().getMaxArmorInCell()*20f,DamageType.HIGH_EXPLOSIVE,0f,true,true,null);
            }
            // Returning null reports no modification to the incoming damage.
            return null;
        }
    }


    /**
     * Creates the shared AISaver lazily, one per combat engine, kept in engine custom data under a
     * fixed key so later calls reuse it.
     */
    private AISaver getAISaver() {
        if (!Global.getCombatEngine().getCustomData().containsKey("CTB_DRONE_AI_SAVER")){
            AISaver saver = new AISaver();
            Global.getCombatEngine().addPlugin(saver);
            Global.getCombatEngine().getCustomData().put("CTB_DRONE_AI_SAVER", saver);
        }
        return (AISaver)Global.getCombatEngine().getCustomData().get("CTB_DRONE_AI_SAVER");
    }

    private static class AISaver extends BaseEveryFrameCombatPlugin {
        private final List<ShipAPI> drones = new ArrayList<ShipAPI>();
        public void add(ShipAPI drone) {
            drones.add(drone);
        }

        /**
         * Drops drones that are dead, out of play or have an AI again; while a drone's system is
         * active it is left alone, and otherwise a non-player drone gets resetDefaultAI called
         * each frame until an AI appears.
         */
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) return;
            if (engine.isPaused()) return;
            Iterator<ShipAPI> iter = drones.iterator();
            while (iter.hasNext()) {
                ShipAPI drone = iter.next();
                if (!drone.isAlive() || !engine.isEntityInPlay(drone)) {
                    iter.remove();
                    continue;
                }
                if (drone.getSystem() != null && drone.getSystem().isActive()) {
                    continue;
                }
                if (drone.getShipAI() != null) {
                    iter.remove();
                    continue;
                }
                if (drone!=engine.getPlayerShip() && !drone.hasListenerOfClass(guideScript.class)){
                    drone.resetDefaultAI();
                }
            }
        }
    }

}
