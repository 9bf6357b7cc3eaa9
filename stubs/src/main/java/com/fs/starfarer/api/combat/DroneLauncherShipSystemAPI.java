// Stand-in for the game's drone launcher system: a ship system that keeps its drones out and whose use cycles their orders (deploy, attack, recall).
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.combat.ai.system.drones.DroneAI;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DroneLauncherShipSystemAPI extends ShipSystemAPI {
    public enum DroneOrders {
        DEPLOY, ATTACK, RECALL
    }

    private DroneOrders orders = DroneOrders.DEPLOY;
    private final String droneVariant;
    private final int maxDrones;
    private final List<ShipAPI> drones = new ArrayList<>();
    private float sinceLaunch = 1f;

    /** Host side: a row whose "type" is DRONE_LAUNCHER, with its "drone variant" and "max drones". */
    public DroneLauncherShipSystemAPI(String id, JSONObject row) {
        super(id, row);
        droneVariant = row.optString("drone variant");
        maxDrones = row.optInt("max drones", 0);
    }

    /**
     * Host side, each frame of the mothership: while fewer than "max drones" live, one drone of
     * the "drone variant" a second leaves the mothership, flown by the AI a mod's plugin picks for
     * it (pickDroneAI) or else the default drone AI.
     */
    void launchDrones(ShipAPI mothership, float amount) {
        drones.removeIf(d -> !d.isAlive());
        sinceLaunch += amount;
        if (drones.size() >= maxDrones || sinceLaunch < 1f || !mothership.isAlive()) return;
        sinceLaunch = 0f;
        CombatEngineAPI engine = Global.getCombatEngine();
        ShipAPI drone = engine.createFXDrone(Global.getSettings().getVariant(droneVariant));
        drone.setOwner(mothership.getOwner());
        drone.setOriginalOwner(mothership.getOwner());
        drone.getLocation().set(mothership.getLocation());
        drone.setFacing(mothership.getFacing());
        ShipAIPlugin ai = Global.getSettings().getModManager().pick(p -> p.pickDroneAI(drone, mothership, this));
        drone.setShipAI(ai != null ? ai : new DroneAI(drone, mothership, this));
        drones.add(drone);
        engine.addEntity(drone);
    }

    public DroneOrders getDroneOrders() {
        return orders;
    }

    /** Using the system moves the drones to their next order. */
    @Override
    void activate(ShipAPI ship) {
        orders = DroneOrders.values()[(orders.ordinal() + 1) % DroneOrders.values().length];
    }
}
