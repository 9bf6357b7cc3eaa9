// Stand-in for the game's internal drone AI: the default pilot of a drone, which keeps it at its mothership.
package com.fs.starfarer.combat.ai.system.drones;

import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

public class DroneAI implements ShipAIPlugin {
    private final ShipAPI drone, mothership;
    private final ShipwideAIFlags flags = new ShipwideAIFlags();

    public DroneAI(ShipAPI drone, ShipAPI mothership, DroneLauncherShipSystemAPI system) {
        this.drone = drone;
        this.mothership = mothership;
    }

    /** Rides with the mothership. */
    public void advance(float amount) {
        // The drone is snapped onto the mothership's exact position and velocity, and the launcher
        // system is ignored; the game's drone AI instead flies drones in the system's formation.
        drone.getLocation().set(mothership.getLocation());
        drone.getVelocity().set(mothership.getVelocity());
    }

    public void setDoNotFireDelay(float amount) {
    }

    public void forceCircumstanceEvaluation() {
    }

    public boolean needsRefit() {
        return false;
    }

    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    public void cancelCurrentManeuver() {
    }

    public ShipAIConfig getConfig() {
        return null;
    }
}
