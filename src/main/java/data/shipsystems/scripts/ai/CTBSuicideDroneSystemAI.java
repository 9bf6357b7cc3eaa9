/*
 * Runs a suicide drone's system. After an initial 5-second wait it picks a target, and when the
 * system is idle, off cooldown and the source ship's system is inactive, it tags the target,
 * stores it in custom data and activates the system. The target comes from
 * CTBSucideDroneSystem.findTarget, then from the AI-supplied target, then from a scan for an
 * opposing ship ahead of the drone. The source ship is read from the drone's own custom data.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import data.libs.CjyToolClass;
import data.shipsystems.scripts.CTBSucideDroneSystem;

import java.util.Iterator;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * used on CTB Suicide Drone AI
 */
public class CTBSuicideDroneSystemAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;

    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
    }
    /**
     * Countdown shared by advance and advanceOld. Each call spends amount from it and does nothing
     * else until it runs out, which takes 5 seconds of frames.
     */
    float delay = 5f;

    /**
     * Variant that always uses findTarget. It refuses to fire when any non-fighter, non-opposing
     * ship within the target distance (1500 when there is no target) passes the 20-degree arc
     * test.
     */
    public void advanceOld(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (delay > 0f) {
            delay -= amount;
            return;
        }

        ShipAPI source = (ShipAPI) ship.getCustomData().get("CTBSourceShip");




        target = CTBSucideDroneSystem.findTarget(ship);
        boolean allyStayFront = false;
        int arc = 20;
        float range = 1500f;
        if (target != null) {
            range = CjyToolClass.getDistance(ship, target, false);
        }

        Iterator<Object> iter = Global.getCombatEngine().getShipGrid().getCheckIterator(ship.getLocation(), range * 2f, range * 2f);
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (!(obj instanceof ShipAPI)) {
                continue;
            }
            ShipAPI t = (ShipAPI) obj;
            if (CjyToolClass.getDistance(ship, t, false) > range) {
                continue;
            }
            if (t == ship) {
                continue;
            }
            // An owner sum of 1 means opposite sides (0 and 1), so only ships not opposing the
            // drone can block it.
            if (t.getOwner() + ship.getOwner() == 1) {
                continue;
            }
            if (t.getCollisionClass() == CollisionClass.FIGHTER) {
                continue;
            }
            if (CjyToolClass.isInArc(ship.getLocation(), t.getLocation(), VectorUtils.getAngle(ship.getLocation(), t.getLocation()), arc, t.getCollisionRadius(), ship.getCollisionRadius())) {
                allyStayFront = true;
                break;
            }
        }

        if (!system.isActive()) {


            if (system.getCooldownRemaining() > 0f) {
                return;
            }
            if (source != null && source.getSystem().isActive()) {
                return;
            }

            if (target != null && !allyStayFront) {
                // Records the chosen target on both ships before the system is used.
                target.addTag("CTBDroneAIM");
                ship.setCustomData("CTBHasTarget", target);
                ship.useSystem();
            }

        }

    }

    /**
     * Unlike advanceOld, nothing in the way blocks activation, so any target found triggers the
     * system.
     */
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (delay > 0f) {
            delay -= amount;
            return;
        }
        ShipAPI source = (ShipAPI) ship.getCustomData().get("CTBSourceShip");


        ShipAPI target_ = CTBSucideDroneSystem.findTarget(ship);
        if (target_ == null) {
            target_ = target;
        }
        // Fallback scan. The grid query covers a 3000-wide square around the drone, and the exact
        // distance check trims that to a circle of 1500.
        if (target_ == null) {

            int arc = 20;
            float range = 1500f;

            Iterator<Object> iter = Global.getCombatEngine().getShipGrid().getCheckIterator(ship.getLocation(), range * 2f, range * 2f);
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (!(obj instanceof ShipAPI)) {
                    continue;
                }
                ShipAPI t = (ShipAPI) obj;
                if (CjyToolClass.getDistance(ship, t, false) > range) {
                    continue;
                }
                // Only opposing ships (owner sum of 1) that are real hulls qualify; fighters,
                // drones and pods are excluded.
                if (t.getOwner() + ship.getOwner() != 1) {
                    continue;
                }
                if (t.getCollisionClass() != CollisionClass.SHIP) {
                    continue;
                }
                if (t.isFighter() || t.isDrone() || t.isShuttlePod()) {
                    continue;
                }
                // The arc test uses the drone's own facing, so the first qualifying ship inside
                // the 20-degree cone ahead becomes the target.
                if (CjyToolClass.isInArc(ship.getLocation(), t.getLocation(), ship.getFacing(), arc, t.getCollisionRadius(), ship.getCollisionRadius())) {
                    target_ = t;
                    break;
                }
            }

        }
        // A remaining cooldown or an active source-ship system puts off activation to a later
        // call.
        if (!system.isActive() && target_ != null) {
            if (system.getCooldownRemaining() > 0f) {
                return;
            }
            if (source != null && source.getSystem().isActive()) {
                return;
            }

            if (target_ != null) {
                target_.addTag("CTBDroneAIM");
                ship.setCustomData("CTBHasTarget", target_);
                ship.useSystem();
            }

        }

    }
}
