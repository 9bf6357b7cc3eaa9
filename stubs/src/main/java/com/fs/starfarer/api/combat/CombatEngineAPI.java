// Stand-in for the game's combat engine: holds the ships and every-frame plugins of one battle, advances them and applies damage.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombatEngineAPI {
    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final CombatFleetManagerAPI[] fleetManagers = {new CombatFleetManagerAPI(this, 0), new CombatFleetManagerAPI(this, 1)};
    private float elapsed;
    private boolean paused;

    public List<ShipAPI> getShips() {
        return new ArrayList<>(ships);
    }

    /** Adds a ship with all its modules. */
    public void addEntity(CombatEntityAPI entity) {
        if (entity instanceof ShipAPI ship) {
            ships.add(ship);
            for (ShipAPI m : ship.getChildModulesCopy()) addEntity(m);
        }
    }

    public void removeEntity(CombatEntityAPI entity) {
        ships.remove(entity);
    }

    public CombatFleetManagerAPI getFleetManager(int owner) {
        return fleetManagers[owner];
    }

    public void addPlugin(EveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    public void removePlugin(EveryFrameCombatPlugin plugin) {
        plugins.remove(plugin);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public float getTotalElapsedTime(boolean includePaused) {
        return elapsed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                            boolean bypassShields, boolean dealsSoftFlux, Object source) {
        entity.takeDamage(damageAmount, source, new ApplyDamageResultAPI());
    }

    /** Host side: one frame of the battle. */
    public void advance(float amount) {
        elapsed += amount;
        List<InputEventAPI> events = new ArrayList<>();
        for (EveryFrameCombatPlugin p : new ArrayList<>(plugins)) p.advance(amount, events);
        for (ShipAPI s : getShips()) s.advance(amount);
    }
}
