// Stand-in for the game's combat engine: holds the ships, projectiles and every-frame plugins of one battle, advances them, moves projectiles into their targets and applies damage. It renders nothing.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CombatEngineAPI {
    private static final Logger log = Logger.getLogger(CombatEngineAPI.class);
    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<DamagingProjectileAPI> projectiles = new ArrayList<>();
    private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final List<CombatLayeredRenderingPlugin> layered = new ArrayList<>();
    private final ViewportAPI viewport = new ViewportAPI();
    private final Map<String, Object> customData = new HashMap<>();
    private final CombatFleetManagerAPI[] fleetManagers = {new CombatFleetManagerAPI(this, 0), new CombatFleetManagerAPI(this, 1)};
    private final List<InputEventAPI> input = new ArrayList<>();
    private float elapsed, lastFrame;

    public List<ShipAPI> getShips() {
        return new ArrayList<>(ships);
    }

    public List<DamagingProjectileAPI> getProjectiles() {
        return new ArrayList<>(projectiles);
    }

    /** Adds a ship with all its modules, or a projectile. */
    public void addEntity(CombatEntityAPI entity) {
        if (entity instanceof ShipAPI ship) {
            ships.add(ship);
            for (ShipAPI m : ship.getChildModulesCopy()) addEntity(m);
        } else if (entity instanceof DamagingProjectileAPI p) {
            projectiles.add(p);
        }
    }

    public void removeEntity(CombatEntityAPI entity) {
        ships.remove(entity);
        projectiles.remove(entity);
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

    public void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin) {
        layered.add(plugin);
    }

    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return ships.contains(entity) || projectiles.contains(entity);
    }

    public float getElapsedInLastFrame() {
        return lastFrame;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public float getTotalElapsedTime(boolean includePaused) {
        return elapsed;
    }

    /** The stand-in's battles never pause. */
    public boolean isPaused() {
        return false;
    }

    /** The stand-in's battles are fought by AIs: no ship is the player's. */
    public ShipAPI getPlayerShip() {
        return null;
    }

    /** Over once a side has no living ship. */
    public boolean isCombatOver() {
        boolean[] alive = new boolean[2];
        for (ShipAPI s : ships) if (s.isAlive() && s.getOwner() >= 0 && s.getOwner() < 2) alive[s.getOwner()] = true;
        return !alive[0] || !alive[1];
    }

    public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) {
    }

    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, Color color) {
    }

    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
    }

    /** A projectile (a missile where its spec says so) of the weapon id, flying from point at angle plus the ship's velocity. */
    public CombatEntityAPI spawnProjectile(ShipAPI ship, WeaponAPI weapon, String weaponId, Vector2f point, float angle, Vector2f shipVelocity) {
        WeaponSpecAPI spec = Global.getSettings().getWeaponSpec(weaponId);
        DamagingProjectileAPI p = "missile".equals(spec.getProj().optString("specClass"))
                ? new MissileAPI(ship, weapon, spec) : new DamagingProjectileAPI(ship, weapon, spec);
        p.getLocation().set(point);
        p.setFacing(angle);
        float speed = spec.num("proj speed", 0f);
        double a = Math.toRadians(angle);
        p.getVelocity().set((float) Math.cos(a) * speed, (float) Math.sin(a) * speed);
        if (shipVelocity != null) Vector2f.add(p.getVelocity(), shipVelocity, p.getVelocity());
        projectiles.add(p);
        return p;
    }

    public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                            boolean bypassShields, boolean dealsSoftFlux, Object source) {
        entity.takeDamage(damageAmount, source, new ApplyDamageResultAPI());
    }

    /** Host side: the nearest living enemy ship of the ship within range of a point, or null. */
    public ShipAPI nearestEnemy(ShipAPI ship, Vector2f from, float range) {
        ShipAPI best = null;
        float bestDist = range;
        for (ShipAPI s : ships) {
            if (!s.isAlive() || s.getOwner() == ship.getOwner() || s.getCollisionClass() == CollisionClass.NONE) continue;
            float d = Vector2f.sub(s.getLocation(), from, null).length() - s.getCollisionRadius();
            if (d <= bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    /** Degrees from one point toward another. */
    static float angle(Vector2f from, Vector2f to) {
        return (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
    }

    /** Host side: the input events the next frame hands to the plugins. */
    public List<InputEventAPI> getInput() {
        return input;
    }

    /**
     * Host side: one frame of the battle. Plugins, then ships, then the layered rendering plugins
     * (advanced and asked to render), then projectiles: a projectile that
     * comes within an enemy ship's collision radius damages it and runs its on-hit effect.
     */
    public void advance(float amount) {
        elapsed += amount;
        lastFrame = amount;
        List<InputEventAPI> events = new ArrayList<>(input);
        input.clear();
        for (EveryFrameCombatPlugin p : new ArrayList<>(plugins)) p.advance(amount, events);
        for (ShipAPI s : getShips()) s.advance(amount);
        for (CombatLayeredRenderingPlugin p : new ArrayList<>(layered)) {
            p.advance(amount);
            p.render(p instanceof BaseCombatLayeredRenderingPlugin b ? b.getLayer() : null, viewport);
        }
        for (DamagingProjectileAPI p : getProjectiles()) {
            if (!p.fly(amount)) {
                projectiles.remove(p);
                continue;
            }
            for (ShipAPI s : getShips()) {
                if (!s.isAlive() || s.getOwner() == p.getOwner() || s.getCollisionClass() == CollisionClass.NONE
                        || Vector2f.sub(s.getLocation(), p.getLocation(), null).length() > s.getCollisionRadius()) continue;
                ApplyDamageResultAPI result = new ApplyDamageResultAPI();
                Vector2f point = new Vector2f(p.getLocation());
                s.takeDamage(p.getDamageAmount(), p.getSource(), result);
                log.info(String.format("%s hits %s: %.0f to armour, %.0f to hull", p.getProjectileSpecId(), s.getHullSpec().getHullId(),
                        result.getTotalDamageToArmor(), result.getDamageToHull()));
                if (p.onHit != null) p.onHit.onHit(p, s, point, false, result, this);
                projectiles.remove(p);
                break;
            }
        }
    }
}
