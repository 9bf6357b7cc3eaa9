// Stand-in for the game's combat engine: holds the ships, projectiles and every-frame plugins of one battle, advances them, moves projectiles into their targets and applies damage. It renders nothing.
// Where the game's own rule is not known here, it does what the mod's code expects: a beam stays in getBeams() from the frame it fires until the ships' next frame, so the every-frame plugins see it; an explosion spares missiles of its source's side; a proximity fuse's effect is told before its blast lands (the EMP flak's effect looks for the missiles in it); a hit keeps its EMP times the ship's EMP damage taken (which the mod's shield manager zeroes).
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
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
    private final List<BeamAPI> beams = new ArrayList<>();
    private final List<CombatEntityAPI> asteroids = new ArrayList<>();
    private final List<BattleObjectiveAPI> objectives = new ArrayList<>();
    private final FogOfWarAPI[] fog = {new FogOfWarAPI(this, 0), new FogOfWarAPI(this, 1)};
    private final CombatUIAPI combatUI = new CombatUIAPI();
    private float elapsed, lastFrame;
    private boolean inCampaign, inCampaignSim, simulation, mission;

    public List<ShipAPI> getShips() {
        return new ArrayList<>(ships);
    }

    public List<DamagingProjectileAPI> getProjectiles() {
        return new ArrayList<>(projectiles);
    }

    /** The missiles in flight (they are among the projectiles too). */
    public List<MissileAPI> getMissiles() {
        List<MissileAPI> out = new ArrayList<>();
        for (DamagingProjectileAPI p : projectiles) if (p instanceof MissileAPI) out.add((MissileAPI) p);
        return out;
    }

    /** The beams fired this frame. */
    public List<BeamAPI> getBeams() {
        return new ArrayList<>(beams);
    }

    /** The asteroids; the stand-in's battles have none unless the host adds them. */
    public List<CombatEntityAPI> getAsteroids() {
        return new ArrayList<>(asteroids);
    }

    /** The battle objectives; the stand-in's battles have none unless the host adds them. */
    public List<BattleObjectiveAPI> getObjectives() {
        return new ArrayList<>(objectives);
    }

    /** What side 0 or 1 can see; null for any other side. */
    public FogOfWarAPI getFogOfWar(int owner) {
        return owner == 0 || owner == 1 ? fog[owner] : null;
    }

    public CombatUIAPI getCombatUI() {
        return combatUI;
    }

    public ViewportAPI getViewport() {
        return viewport;
    }

    /** The stand-in draws no interface, so there is no HUD to hide: always shown. */
    public boolean isUIShowingHUD() {
        return true;
    }

    /** A battle of the campaign (not a mission or the simulator), as the host says. */
    public boolean isInCampaign() {
        return inCampaign;
    }

    /** The simulator opened from the campaign, as the host says. */
    public boolean isInCampaignSim() {
        return inCampaignSim;
    }

    public boolean isSimulation() {
        return simulation;
    }

    public boolean isMission() {
        return mission;
    }

    /** Host side: what kind of battle this is. */
    public void setBattleKind(boolean inCampaign, boolean inCampaignSim, boolean simulation, boolean mission) {
        this.inCampaign = inCampaign;
        this.inCampaignSim = inCampaignSim;
        this.simulation = simulation;
        this.mission = mission;
    }

    /** A ship of the variant that is not in the battle until added; owner 100 until set. */
    public ShipAPI createFXDrone(ShipVariantAPI variant) {
        ShipAPI drone = new com.fs.starfarer.combat.entities.Ship(variant, null, 100, null, null);
        drone.setDrone(true);
        return drone;
    }

    /** Adds a ship with all its modules, a projectile, a battle objective or an asteroid. */
    public void addEntity(CombatEntityAPI entity) {
        if (entity instanceof ShipAPI ship) {
            ships.add(ship);
            for (ShipAPI m : ship.getChildModulesCopy()) addEntity(m);
        } else if (entity instanceof DamagingProjectileAPI p) {
            projectiles.add(p);
        } else if (entity instanceof BattleObjectiveAPI o) {
            objectives.add(o);
        } else if (entity.getCollisionClass() == CollisionClass.ASTEROID) {
            asteroids.add(entity);
        }
    }

    public void removeEntity(CombatEntityAPI entity) {
        ships.remove(entity);
        asteroids.remove(entity);
        objectives.remove(entity);
        if (projectiles.remove(entity)) ((DamagingProjectileAPI) entity).setExpired();
    }

    private final CollisionGridAPI shipGrid = new CollisionGridAPI(this);

    public CollisionGridAPI getShipGrid() {
        return shipGrid;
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

    /** Host side: the layered rendering plugins in play. */
    public List<CombatLayeredRenderingPlugin> getLayeredRenderingPlugins() {
        return new ArrayList<>(layered);
    }

    /**
     * Host side: a projectile whose .proj behaviorSpec is a "PROXIMITY_FUSE" goes off once an enemy
     * ship's hull edge or an enemy missile comes within its "range": a damaging explosion of its "explosionSpec"
     * (radius, coreRadius; the shot's damage in the core, half at the edge, of the shot's type;
     * "collisionClass", PROJECTILE_NO_FF by default, so missiles in it are hit too), whose
     * "onExplosionEffect" is told before its damage lands, and the projectile leaves. True when it went off.
     */
    private boolean proximityFuse(DamagingProjectileAPI p) {
        org.json.JSONObject b = p.getProjectileSpec() == null ? null : p.getProjectileSpec().getBehaviorJSON();
        if (b == null || !"PROXIMITY_FUSE".equals(b.optString("behavior"))) return false;
        float range = (float) b.optDouble("range", 0);
        boolean near = false;
        for (ShipAPI s : ships) {
            if (s.isAlive() && s.getOwner() != p.getOwner() && s.getCollisionClass() != CollisionClass.NONE
                    && Vector2f.sub(s.getLocation(), p.getLocation(), null).length() - s.getCollisionRadius() <= range) near = true;
        }
        for (MissileAPI m : getMissiles()) {
            if (m != p && m.getOwner() != p.getOwner() && m.getCollisionClass() != CollisionClass.NONE
                    && Vector2f.sub(m.getLocation(), p.getLocation(), null).length() - m.getCollisionRadius() <= range) near = true;
        }
        if (!near) return false;
        org.json.JSONObject e = b.optJSONObject("explosionSpec");
        if (e == null) e = new org.json.JSONObject();
        float radius = (float) e.optDouble("radius", range), dmg = p.getDamageAmount();
        DamagingExplosionSpec spec = new DamagingExplosionSpec(0.1f, radius, (float) e.optDouble("coreRadius", radius * 0.5f), dmg, dmg * 0.5f,
                CollisionClass.valueOf(e.optString("collisionClass", "PROJECTILE_NO_FF")), CollisionClass.PROJECTILE_FIGHTER,
                0f, 0f, 0f, 0, Color.WHITE, Color.WHITE);
        spec.setDamageType(p.getDamageType());
        DamagingProjectileAPI explosion = new com.fs.starfarer.combat.entities.DamagingExplosion(p.getSource(), dmg, p.getDamageType(), new Vector2f(p.getLocation()), radius);
        ProximityExplosionEffect effect = (ProximityExplosionEffect) Global.getSettings().newInstance(b.optString("onExplosionEffect"));
        if (effect != null) effect.onExplosion(explosion, p);
        explode(explosion, spec, p.getSource(), explosion.getLocation(), false);
        removeEntity(p);
        return true;
    }

    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return ships.contains(entity) || projectiles.contains(entity) || asteroids.contains(entity) || objectives.contains(entity);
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

    private ShipAPI playerShip;

    /** The ship the player flies: none (the battle is fought by AIs) unless the host sets one. */
    public ShipAPI getPlayerShip() {
        return playerShip;
    }

    /** Host side: the player takes the ship. */
    public void setPlayerShip(ShipAPI ship) {
        playerShip = ship;
    }

    /** Over once a side has no living ship. */
    public boolean isCombatOver() {
        boolean[] alive = new boolean[2];
        for (ShipAPI s : ships) if (s.isAlive() && s.getOwner() >= 0 && s.getOwner() < 2) alive[s.getOwner()] = true;
        return !alive[0] || !alive[1];
    }

    private final Map<Object, String> playerStatus = new java.util.LinkedHashMap<>();

    /** The status lines shown over the player's ship: each key's last title and data ("!" before a debuff). */
    public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) {
        playerStatus.put(key, (isDebuff ? "!" : "") + title + ": " + data);
    }

    /** Host side: the status lines the player sees, by key. */
    public Map<Object, String> getPlayerStatus() {
        return new java.util.LinkedHashMap<>(playerStatus);
    }

    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, Color color) {
    }

    public void addSmokeParticle(Vector2f loc, Vector2f vel, float size, float opacity, float duration, Color color) {
    }

    public void addNebulaSmokeParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                                       float fullBrightnessFraction, float duration, Color color) {
    }

    public void addFloatingText(Vector2f loc, String text, float size, Color color, CombatEntityAPI attachedTo,
                                float flashFrequency, float flashDuration) {
    }

    public void addFloatingDamageText(Vector2f loc, float damage, Color color, CombatEntityAPI attachedTo, CombatEntityAPI damageSource) {
    }

    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
    }

    public void addSwirlyNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                                        float fullBrightnessFraction, float duration, Color color, boolean expandAsSqrt) {
    }

    public void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float rampUpFraction, float duration, Color color) {
    }

    /** Renderer: an explosion that is only seen; it deals nothing. */
    public void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float duration) {
    }

    /** Renderer: the muzzle flash or smoke of a weapon spec. */
    public void spawnMuzzleFlashOrSmoke(ShipAPI ship, Vector2f point, WeaponSpecAPI spec, float angle) {
    }

    /**
     * A projectile (a missile where its spec says so) of the weapon id, flying from point at angle
     * plus the ship's velocity. A missile gets the AI that a mod's plugin picks for it, if any.
     */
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
        if (p instanceof MissileAPI m) {
            if (weapon != null) log.info(String.format("%s launches %s at %.1f deg", weaponId, m.getProjectileSpecId(), angle));
            MissileAIPlugin ai = Global.getSettings().getModManager().pick(mod -> mod.pickMissileAI(m, ship));
            if (ai != null) m.setMissileAI(ai);
        }
        return p;
    }

    public void applyDamage(CombatEntityAPI entity, Vector2f point, float damageAmount, DamageType damageType, float empAmount,
                            boolean bypassShields, boolean dealsSoftFlux, Object source) {
        DamageAPI damage = new DamageAPI(damageAmount, damageType, source instanceof ShipAPI s ? s.getMutableStats() : null);
        damage.setSoftFlux(dealsSoftFlux);
        ApplyDamageResultAPI result = new ApplyDamageResultAPI();
        boolean shieldHit = dealDamage(entity, point, damage, empAmount, source, source, bypassShields, result);
        log.info(String.format("damage to %s: %s%.0f to armour, %.0f to hull, %.0f EMP", name(entity), shieldHit ? "on its shield, " : "",
                result.getTotalDamageToArmor(), result.getDamageToHull(), result.getEmpDamage()));
    }

    /** Host side: a ship's hull id or a missile's spec id (with its end, once destroyed), for the log. */
    static String name(CombatEntityAPI e) {
        if (e instanceof ShipAPI s) return s.getHullSpec().getHullId();
        if (e instanceof MissileAPI m) return "missile " + m.getProjectileSpecId() + (m.isExpired() ? " (destroyed)" : "");
        return e instanceof DamagingProjectileAPI p && p.getProjectileSpecId() != null ? p.getProjectileSpecId() : "entity";
    }

    /**
     * Host side: one hit. The target's DamageTakenModifier listeners may change the damage first
     * (param is what deals it); a ship's raised shield takes a hit within its arc, unless bypassed,
     * as flux (damage × the type's shield multiplier × the shield's flux per damage × the ship's
     * shield damage taken, soft flux where the damage says so) and its damage listeners are told;
     * anything else goes to armour and hull, and its EMP (times a ship's EMP damage taken) is kept
     * in the result. A missile left with no hit points leaves the battle. True when the shield took it.
     */
    boolean dealDamage(CombatEntityAPI target, Vector2f point, DamageAPI damage, float emp, Object param, Object source, boolean bypassShields,
                       ApplyDamageResultAPI result) {
        Vector2f at = point == null ? target.getLocation() : point;
        ShipAPI ship = target instanceof ShipAPI s ? s : null;
        boolean shieldHit = !bypassShields && ship != null && ship.getShield() != null && ship.getShield().isWithinArc(at);
        if (source instanceof ShipAPI dealer) {
            for (DamageDealtModifier m : dealer.getListeners(DamageDealtModifier.class)) m.modifyDamageDealt(param, target, damage, at, shieldHit);
        }
        if (ship != null) {
            for (DamageTakenModifier m : ship.getListeners(DamageTakenModifier.class)) m.modifyDamageTaken(param, target, damage, at, shieldHit);
        }
        float dealt = damage.computeDamageDealt();
        if (shieldHit) {
            float flux = dealt * damage.getType().getShieldMult() * ship.getShield().getFluxPerPointOfDamage()
                    * ship.getMutableStats().getShieldDamageTakenMult().getModifiedValue();
            ship.getFluxTracker().increaseFlux(flux, !damage.isSoftFlux());
            for (DamageListener l : ship.getListeners(DamageListener.class)) l.reportDamageApplied(source, ship, result);
            return true;
        }
        result.setEmpDamage(ship == null ? emp : emp * ship.getMutableStats().getEmpDamageTakenMult().getModifiedValue());
        target.takeDamage(dealt, source, result);
        if (target instanceof MissileAPI m && m.getHitpoints() <= 0 && projectiles.contains(m)) removeEntity(m);
        return false;
    }

    /** Host side: a beam fired this frame; it hurts what it hits by its damage per second for the frame, times its brightness. */
    void fireBeam(BeamAPI beam, float amount) {
        beams.add(beam);
        beam.seconds += amount;
        if (beam.getDamageTarget() == null) return;
        beam.getDamage().setDpsDuration(amount * beam.getBrightness());
        dealDamage(beam.getDamageTarget(), beam.getTo(), beam.getDamage(), 0f, beam, beam.getSource(), false, new ApplyDamageResultAPI());
        beam.dealt += beam.getDamage().computeDamageDealt();
    }

    /**
     * Multiplies the damage of a shot spawned without a weapon by what the ship's stats give that
     * kind of weapon: energy weapon damage for energy; the stand-in keeps no such stat for the
     * other kinds, so they stay as they are.
     */
    public void applyDamageModifiersToSpawnedProjectileWithNullWeapon(ShipAPI source, WeaponAPI.WeaponType type, boolean isBeam, DamageAPI damage) {
        if (source == null || damage == null) return;
        if (type == WeaponAPI.WeaponType.ENERGY)
            damage.getModifier().modifyMult("energy weapon", source.getMutableStats().getEnergyWeaponDamageMult().getModifiedValue());
    }

    /**
     * An EMP arc from point to the target entity: when the target lies within maxRange it takes
     * the damage (the arc is what deals it), its shield stopping the arc where it covers the point
     * of entry, and its EMP. Sound and look are not played.
     */
    public EmpArcEntityAPI spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTargetEntity,
                                       DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId,
                                       float thickness, Color fringe, Color core) {
        return arc(damageSource, point, empTargetEntity, damageType, damAmount, empDamAmount, maxRange, thickness, fringe, core, false);
    }

    /** As spawnEmpArc, but the arc passes through shields. */
    public EmpArcEntityAPI spawnEmpArcPierceShields(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTargetEntity,
                                                    DamageType damageType, float damAmount, float empDamAmount, float maxRange, String impactSoundId,
                                                    float thickness, Color fringe, Color core) {
        return arc(damageSource, point, empTargetEntity, damageType, damAmount, empDamAmount, maxRange, thickness, fringe, core, true);
    }

    /** An arc that is only seen: it deals nothing. */
    public EmpArcEntityAPI spawnEmpArcVisual(Vector2f from, CombatEntityAPI fromAnchor, Vector2f to, CombatEntityAPI toAnchor,
                                             float thickness, Color fringe, Color core) {
        return new EmpArcEntityAPI(from, to, thickness, fringe, core, 100);
    }

    private EmpArcEntityAPI arc(ShipAPI source, Vector2f point, CombatEntityAPI target, DamageType type, float damage, float emp, float maxRange,
                                float thickness, Color fringe, Color core, boolean pierce) {
        EmpArcEntityAPI arc = new EmpArcEntityAPI(point, target.getLocation(), thickness, fringe, core, source == null ? 100 : source.getOwner());
        if (damage > 0 && Vector2f.sub(target.getLocation(), point, null).length() <= maxRange + target.getCollisionRadius()) {
            Vector2f entry = org.lazywizard.lazylib.CollisionUtils.getCollisionPoint(point, target.getLocation(), target);
            DamageAPI d = new DamageAPI(damage, type, source == null ? null : source.getMutableStats());
            dealDamage(target, entry, d, emp, arc, source, pierce, new ApplyDamageResultAPI());
        }
        return arc;
    }

    /** An explosion of the spec; see spawnDamagingExplosion(spec, source, location, boolean): the source is spared. */
    public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location) {
        return spawnDamagingExplosion(spec, source, location, false);
    }

    /**
     * An explosion at location: every living ship whose hull edge lies within the spec's radius
     * takes the spec's damage at that distance (full in the core, falling to the least at the
     * edge). Friendly-fire collision classes hit every side, the others only ships not of the
     * source's side; the source itself only when canDamageSource. Unless the collision class hits
     * ships only, missiles not of the source's side within the radius are hit too. Each hit is
     * logged. Returns the explosion, which is what deals the damage and is not left flying.
     */
    public DamagingProjectileAPI spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource) {
        DamagingProjectileAPI exp = new com.fs.starfarer.combat.entities.DamagingExplosion(source, spec.getMaxDamage(), spec.getDamageType(), location, spec.getRadius());
        explode(exp, spec, source, location, canDamageSource);
        return exp;
    }

    /** Host side: the explosion's damage, as spawnDamagingExplosion describes. */
    private void explode(DamagingProjectileAPI exp, DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource) {
        CollisionClass cc = spec.getCollisionClass();
        boolean ff = cc == CollisionClass.MISSILE_FF || cc == CollisionClass.PROJECTILE_FF || cc == CollisionClass.HITS_SHIPS_ONLY_FF
                || cc == CollisionClass.HITS_SHIPS_AND_ASTEROIDS;
        int side = source == null ? 100 : source.getOwner();
        for (ShipAPI s : getShips()) {
            if (!s.isAlive() || s.getCollisionClass() == CollisionClass.NONE) continue;
            if (s == source && !canDamageSource) continue;
            if (s != source && !ff && s.getOwner() == side) continue;
            float dist = Math.max(0f, Vector2f.sub(s.getLocation(), location, null).length() - s.getCollisionRadius());
            if (dist > spec.getRadius()) continue;
            DamageAPI d = new DamageAPI(spec.getDamageAt(dist), spec.getDamageType(), source == null ? null : source.getMutableStats());
            ApplyDamageResultAPI result = new ApplyDamageResultAPI();
            dealDamage(s, s.getLocation(), d, 0f, exp, source, false, result);
            log.info(String.format("explosion hits %s: %.0f to armour, %.0f to hull", s.getHullSpec().getHullId(),
                    result.getTotalDamageToArmor(), result.getDamageToHull()));
        }
        boolean shipsOnly = cc == CollisionClass.HITS_SHIPS_ONLY_FF || cc == CollisionClass.HITS_SHIPS_ONLY_NO_FF;
        for (MissileAPI m : shipsOnly ? List.<MissileAPI>of() : getMissiles()) {
            if (m.getCollisionClass() == CollisionClass.NONE || m.getOwner() == side) continue;
            float dist = Math.max(0f, Vector2f.sub(m.getLocation(), location, null).length() - m.getCollisionRadius());
            if (dist > spec.getRadius()) continue;
            DamageAPI d = new DamageAPI(spec.getDamageAt(dist), spec.getDamageType(), source == null ? null : source.getMutableStats());
            ApplyDamageResultAPI result = new ApplyDamageResultAPI();
            dealDamage(m, m.getLocation(), d, 0f, exp, source, false, result);
            log.info(String.format("explosion hits %s: %.0f damage", name(m), result.getDamageToHull()));
        }
        exp.setExpired();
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

    /**
     * Host side: one frame of the battle. Plugins (seeing the beams fired last frame), then ships,
     * then the layered rendering plugins (advanced and asked to render), then projectiles: a
     * projectile that comes within the collision radius of an enemy ship (a wreck too) damages it
     * and runs its on-hit effect; a shot that is not a missile hits an enemy missile it reaches.
     */
    public void advance(float amount) {
        elapsed += amount;
        lastFrame = amount;
        List<InputEventAPI> events = new ArrayList<>();
        for (FogOfWarAPI f : fog) f.advance();
        for (EveryFrameCombatPlugin p : new ArrayList<>(plugins)) p.advance(amount, events);
        beams.clear();
        for (ShipAPI s : getShips()) s.advance(amount);
        for (CombatLayeredRenderingPlugin p : new ArrayList<>(layered)) {
            p.advance(amount);
            for (CombatEngineLayers l : p.getActiveLayers()) p.render(l, viewport);
            if (p.isExpired()) layered.remove(p);
        }
        for (DamagingProjectileAPI p : getProjectiles()) {
            if (!projectiles.contains(p)) continue;
            if (!p.fly(amount)) {
                removeEntity(p);
                continue;
            }
            if (!projectiles.contains(p) || p.getCollisionClass() == CollisionClass.NONE || proximityFuse(p)) continue;
            List<CombatEntityAPI> targets = new ArrayList<>(getShips());
            if (!(p instanceof MissileAPI)) targets.addAll(getMissiles());
            for (CombatEntityAPI s : targets) {
                if (s == p || s.getOwner() == p.getOwner() || s.getCollisionClass() == CollisionClass.NONE || !isEntityInPlay(s)
                        || Vector2f.sub(s.getLocation(), p.getLocation(), null).length() > s.getCollisionRadius() + p.getCollisionRadius()) continue;
                ApplyDamageResultAPI result = new ApplyDamageResultAPI();
                Vector2f point = new Vector2f(p.getLocation());
                boolean shieldHit = dealDamage(s, point, p.getDamage(), p.getEmpAmount(), p, p.getSource(), false, result);
                p.setDidDamage();
                log.info(String.format("%s hits %s: %.0f to armour, %.0f to hull", p.getProjectileSpecId(), name(s),
                        result.getTotalDamageToArmor(), result.getDamageToHull()));
                if (p.onHit != null) p.onHit.onHit(p, s, point, shieldHit, result, this);
                removeEntity(p);
                break;
            }
        }
    }
}
