/*
 * Interface for a launcher that tracks child drones together with their CTBRepairDroneAI, adds and
 * removes them, and receives idle reports.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.ships.ai.CTBRepairDroneAI;

import java.util.Set;

public interface CTBGenericDroneLauncher {
    public void IdleReported(ShipAPI drone, ShipAPI carrier);
    public void addChild(ShipAPI child, CTBRepairDroneAI ai);
    public void removeChild(ShipAPI child);
    public Set<ShipAPI> getAllChilds();
}
