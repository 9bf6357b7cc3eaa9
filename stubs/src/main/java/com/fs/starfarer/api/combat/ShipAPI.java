// Stand-in for the game's ship: built from a variant, its hull mods applied before and after creation, with weapons and groups, modules, a system, engines, flux, listeners, an AI and a sprite.
// Where the game's own rule is not known here: a wreck's running system and cloak wind down, as the mod's code (which only expects a wreck to use none) allows.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.G;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShipAPI extends CombatEntityAPI {
    public enum HullSize {
        DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP
    }

    private static int nextId;
    private final String id = "ship_" + nextId++;
    private final ShipVariantAPI variant;
    private final ShipHullSpecAPI hullSpec;
    private final MutableShipStatsAPI stats;
    private PersonAPI captain;
    private ShipAPI parentStation;
    private WeaponSlotAPI stationSlot;
    private boolean stationSlotCloned;
    private int originalOwner;
    private final List<ShipAPI> childModules = new ArrayList<>();
    private final List<WeaponAPI> weapons = new ArrayList<>();
    protected final List<WeaponGroupAPI> groups = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private final FluxTrackerAPI fluxTracker = new FluxTrackerAPI(this);
    private final ShipSystemAPI system;
    private final ShipSystemAPI travelDrive = new ShipSystemAPI("travel_drive", null);
    private final ShipSystemAPI phaseCloak;
    private final ShipEngineControllerAPI engineController;
    private final Set<ShipCommand> blocked = EnumSet.noneOf(ShipCommand.class);
    private ShipAIPlugin shipAI;
    private boolean systemAIReady, cloakAIReady;
    private SpriteAPI sprite;
    private final ArmorGridAPI armorGrid;
    private final ShieldAPI shield;
    private final ShipwideAIFlags flags = new ShipwideAIFlags();
    private final Set<String> tags = new LinkedHashSet<>();
    private FleetMemberAPI fleetMember;
    private FighterWingAPI wing;
    private ShipAPI shipTarget;
    private Vector2f mouseTarget;
    private String name;
    private boolean ally, phased;
    private float currentCR = 0.7f;
    private boolean drone, retreating, station;
    private CombatEngineLayers layer;

    /** Host side: the ship of a variant; module variants become child ships on their station slots. */
    public ShipAPI(ShipVariantAPI variant, PersonAPI captain, int owner, ShipAPI parentStation, WeaponSlotAPI stationSlot) {
        this(variant, captain, owner, parentStation, stationSlot, null);
    }

    /** Host side: the ship of a fleet member, whose stats know the member while its hull mods apply. */
    public ShipAPI(ShipVariantAPI variant, PersonAPI captain, int owner, ShipAPI parentStation, WeaponSlotAPI stationSlot, FleetMemberAPI member) {
        this.variant = variant;
        this.hullSpec = variant.getHullSpec();
        this.captain = captain;
        this.owner = originalOwner = owner;
        this.parentStation = parentStation;
        this.stationSlot = stationSlot;
        collisionRadius = hullSpec.getCollisionRadius();
        mass = hullSpec.getMass();
        if (parentStation != null) location.set(parentStation.toWorld(stationSlot.getLocation()));
        stats = new MutableShipStatsAPI(variant);
        stats.setEntity(this);
        stats.setFleetMember(member);
        fleetMember = member;
        // a fleet member's ship name, or the hull's name for a ship without one
        name = member != null && member.getShipName() != null ? member.getShipName() : hullSpec.getHullName();
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.applyEffectsBeforeShipCreation(hullSpec.getHullSize(), stats, id);
        }
        maxHitpoints = hitpoints = stats.getHullBonus().computeEffective(hullSpec.getHitpoints());
        armorGrid = new ArmorGridAPI(this, hullSpec.getArmorRating());
        shield = hullSpec.getDefenseId().contains("shield") ? new ShieldAPI(this, hullSpec.getShieldArc(), hullSpec.getShieldEfficiency()) : null;
        sprite = Global.getSettings().getSprite(hullSpec.getSpriteName());
        sprite.setCenter(hullSpec.getCenterX(), hullSpec.getCenterY());
        org.json.JSONObject systemRow = hullSpec.getSystemId().isEmpty() ? null : Global.getSettings().getShipSystemRow(hullSpec.getSystemId());
        system = systemRow == null ? null : "DRONE_LAUNCHER".equals(systemRow.optString("type"))
                ? new DroneLauncherShipSystemAPI(hullSpec.getSystemId(), systemRow) : new ShipSystemAPI(hullSpec.getSystemId(), systemRow);
        org.json.JSONObject cloakRow = hullSpec.getDefenseId().isEmpty() ? null : Global.getSettings().getShipSystemRow(hullSpec.getDefenseId());
        phaseCloak = cloakRow != null ? new ShipSystemAPI(hullSpec.getDefenseId(), cloakRow)
                : "phasecloak".equals(hullSpec.getDefenseId()) ? new ShipSystemAPI("phasecloak", null) : null;
        engineController = new ShipEngineControllerAPI(this);
        for (WeaponSlotAPI slot : hullSpec.getAllWeaponSlotsCopy()) {
            String w = variant.getWeaponId(slot.getId());
            if (w != null) weapons.add(new WeaponAPI(Global.getSettings().getWeaponSpec(w), slot, this));
        }
        for (WeaponGroupSpec spec : variant.getWeaponGroups()) {
            G group = new G(spec.getType(), spec.isAutofireOnByDefault());
            for (WeaponAPI w : weapons) if (spec.getSlots().contains(w.getSlot().getId())) group.addWeaponAPI(w);
            groups.add(group);
        }
        resetDefaultAI();
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.applyEffectsAfterShipCreation(this, id);
        }
        for (Map.Entry<String, String> m : variant.getStationModules().entrySet()) {
            childModules.add(new Ship(variant.getModuleVariant(m.getKey()), captain, owner, this,
                    hullSpec.getWeaponSlotAPI(m.getKey())));
        }
    }

    private static HullModEffect effect(String id) {
        HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
        return spec == null ? null : spec.getEffect();
    }

    /** A point given relative to the ship's centre and facing, in battle coordinates. */
    Vector2f toWorld(Vector2f offset) {
        double a = Math.toRadians(facing);
        return new Vector2f(location.x + (float) (offset.x * Math.cos(a) - offset.y * Math.sin(a)),
                location.y + (float) (offset.x * Math.sin(a) + offset.y * Math.cos(a)));
    }

    public String getId() {
        return id;
    }

    public ShipVariantAPI getVariant() {
        return variant;
    }

    public ShipHullSpecAPI getHullSpec() {
        return hullSpec;
    }

    public HullSize getHullSize() {
        return hullSpec.getHullSize();
    }

    public MutableShipStatsAPI getMutableStats() {
        return stats;
    }

    public PersonAPI getCaptain() {
        return captain;
    }

    public int getOriginalOwner() {
        return originalOwner;
    }

    public ShipAPI getParentStation() {
        return parentStation;
    }

    public WeaponSlotAPI getStationSlot() {
        return stationSlot;
    }

    /** Gives this module its own copy of its station slot, so turning it leaves the hull's slot as it was. */
    public void ensureClonedStationSlotSpec() {
        if (!stationSlotCloned && stationSlot != null) stationSlot = new WeaponSlotAPI(stationSlot);
        stationSlotCloned = true;
    }

    public List<ShipAPI> getChildModulesCopy() {
        return new ArrayList<>(childModules);
    }

    public List<WeaponAPI> getAllWeapons() {
        return weapons;
    }

    public List<WeaponGroupAPI> getWeaponGroupsCopy() {
        return new ArrayList<>(groups);
    }

    /** Takes the weapon out of every group; it fires no more unless forced. */
    public void removeWeaponFromGroups(WeaponAPI weapon) {
        for (WeaponGroupAPI g : groups) g.removeWeaponAPI(weapon);
    }

    private final com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI listenerManager =
            new com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI(this);

    public com.fs.starfarer.api.combat.listeners.CombatListenerManagerAPI getListenerManager() {
        return listenerManager;
    }

    public WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon) {
        for (WeaponGroupAPI g : groups) if (g.getWeaponsCopy().contains(weapon)) return g;
        return null;
    }

    /**
     * The weapon group the pilot has selected: the stand-in's pilots keep the first group
     * selected; null for a ship with no groups.
     */
    public WeaponGroupAPI getSelectedGroupAPI() {
        return groups.isEmpty() ? null : groups.get(0);
    }

    public boolean isFrigate() {
        return getHullSize() == HullSize.FRIGATE;
    }

    public boolean isAlive() {
        return hitpoints > 0;
    }

    public boolean isHulk() {
        return hitpoints <= 0;
    }

    public boolean isShuttlePod() {
        return false;
    }

    /** Whether the ship is phased: only what was last set (a fresh ship is not). */
    public boolean isPhased() {
        return phased;
    }

    public void setPhased(boolean phased) {
        this.phased = phased;
    }

    public void setInvalidTransferCommandTarget(boolean invalid) {
    }

    public boolean isHoldFire() {
        return false;
    }

    /** The armour left: the grid's cells against full ones, times the hull's armour rating. */
    public float getArmor() {
        return armorGrid.getArmor();
    }

    public ArmorGridAPI getArmorGrid() {
        return armorGrid;
    }

    /** The ship's shield, or null for a hull without one. */
    @Override
    public ShieldAPI getShield() {
        return shield;
    }

    public float getShieldRadiusEvenIfNoShield() {
        return collisionRadius;
    }

    public Vector2f getShieldCenterEvenIfNoShield() {
        return location;
    }

    /** The exact outline from the hull file, or null when it gives none. */
    @Override
    public BoundsAPI getExactBounds() {
        return hullSpec.getBounds();
    }

    /** The member this ship was deployed from, or null for one the host built directly. */
    public FleetMemberAPI getFleetMember() {
        return fleetMember;
    }

    /** Host side. */
    public void setFleetMember(FleetMemberAPI member) {
        fleetMember = member;
    }

    /** The commander of the fleet the ship fights for: its own captain in the stand-in. */
    public PersonAPI getFleetCommander() {
        return captain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ShipAPI getShipTarget() {
        return shipTarget;
    }

    public void setShipTarget(ShipAPI target) {
        shipTarget = target;
    }

    /** Where the pilot aims, or null before it has aimed anywhere. */
    public Vector2f getMouseTarget() {
        return mouseTarget;
    }

    /** Host side: where the pilot aims. */
    public void setMouseTarget(Vector2f point) {
        mouseTarget = point == null ? null : new Vector2f(point);
    }

    /** The flags of the ship's pilot (its own when the pilot keeps none). */
    public ShipwideAIFlags getAIFlags() {
        if (shipAI != null && shipAI.getAIFlags() != null) return shipAI.getAIFlags();
        return flags;
    }

    public boolean isFighter() {
        return getHullSize() == HullSize.FIGHTER;
    }

    /** The wing a fighter flies in, or null. */
    public FighterWingAPI getWing() {
        return wing;
    }

    /** Whether the ship fights on the player's side without being the player's. */
    public boolean isAlly() {
        return ally;
    }

    public boolean isStation() {
        return station || hullSpec.isStation();
    }

    public boolean isStationModule() {
        return parentStation != null && stationSlot != null;
    }

    /** Combat readiness, 0..1; a fresh ship has 0.7. */
    public float getCurrentCR() {
        return currentCR;
    }

    public void setCurrentCR(float cr) {
        currentCR = Math.max(0f, Math.min(1f, cr));
    }

    public float getCurrFlux() {
        return fluxTracker.getCurrFlux();
    }

    public void setOriginalOwner(int owner) {
        originalOwner = owner;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Renderer: how see-through the ship is drawn. */
    public void setExtraAlphaMult(float mult) {
    }

    /** Renderer: the stand-in draws no damage decals. */
    public void clearDamageDecals() {
    }

    /** Renderer: the stand-in draws no jitter. */
    public void setJitter(Object source, java.awt.Color color, float intensity, int copies, float range) {
    }

    /** Renderer: the stand-in draws no jitter. */
    public void setJitterUnder(Object source, java.awt.Color color, float intensity, int copies, float range) {
    }

    /** Renderer: the stand-in draws no damage decals, so there is nothing to sync. */
    public void syncWeaponDecalsWithArmorDamage() {
    }

    /** The stand-in reads the armour straight from the grid, so there is nothing to sync. */
    public void syncWithArmorGridState() {
    }

    public FluxTrackerAPI getFluxTracker() {
        return fluxTracker;
    }

    public float getHardFluxLevel() {
        return getMaxFlux() <= 0 ? 0f : fluxTracker.getHardFlux() / getMaxFlux();
    }

    public float getFluxLevel() {
        return fluxTracker.getFluxLevel();
    }

    public float getMaxFlux() {
        return fluxTracker.getMaxFlux();
    }

    public float getAcceleration() {
        return stats.getAcceleration().getModifiedValue();
    }

    public float getMaxSpeed() {
        return stats.getMaxSpeed().getModifiedValue();
    }

    public float getDeceleration() {
        return stats.getDeceleration().getModifiedValue();
    }

    public float getTurnAcceleration() {
        return stats.getTurnAcceleration().getModifiedValue();
    }

    /** How fast a spin slows: the stand-in slows it at the turn acceleration. */
    public float getTurnDeceleration() {
        return getTurnAcceleration();
    }

    public ShipSystemAPI getSystem() {
        return system;
    }

    public ShipSystemAPI getPhaseCloak() {
        return phaseCloak;
    }

    public ShipSystemAPI getTravelDrive() {
        return travelDrive;
    }

    public ShipEngineControllerAPI getEngineController() {
        return engineController;
    }

    public ShipAIPlugin getShipAI() {
        return shipAI;
    }

    public void setShipAI(ShipAIPlugin ai) {
        shipAI = ai;
    }

    /** Back to the host's own pilot. */
    public void resetDefaultAI() {
        shipAI = new Ship.BasicShipAI(this);
    }

    /** An order for this frame; param is where or what it aims at (unused by the stand-in's movement). A wreck takes none. */
    public void giveCommand(ShipCommand command, Object param, int index) {
        if (!isAlive() || blocked.contains(command)) return;
        engineController.orders.add(command);
        if (command == ShipCommand.USE_SYSTEM && system != null) system.activate(this);
        if (command == ShipCommand.VENT_FLUX) fluxTracker.ventFlux();
        if (command == ShipCommand.FIRE && index >= 0 && index < groups.size()) {
            for (WeaponAPI w : groups.get(index).getWeaponsCopy()) w.setForceFireOneFrame(true);
        }
        if (command == ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK && phaseCloak != null) {
            if (phaseCloak.isActive()) phaseCloak.deactivate();
            else phaseCloak.activate(this);
        } else if (command == ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK && shield != null && !fluxTracker.isOverloadedOrVenting()) {
            if (shield.isOn()) shield.toggleOff();
            else shield.toggleOn();
        }
    }

    public void blockCommandForOneFrame(ShipCommand command) {
        blocked.add(command);
        engineController.orders.remove(command);
    }

    public void useSystem() {
        giveCommand(ShipCommand.USE_SYSTEM, null, 0);
    }

    public SpriteAPI getSpriteAPI() {
        return sprite;
    }

    public void setSprite(String category, String key) {
        sprite = Global.getSettings().getSprite(category, key);
    }

    public void setSprite(SpriteAPI sprite) {
        this.sprite = sprite;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public boolean hasListenerOfClass(Class<?> c) {
        for (Object l : listeners) if (c.isInstance(l)) return true;
        return false;
    }

    public <T> List<T> getListeners(Class<T> c) {
        List<T> out = new ArrayList<>();
        for (Object l : listeners) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }

    /** Whether the ship is a drone (one the engine made with createFXDrone or a drone launcher launched). */
    public boolean isDrone() {
        return drone;
    }

    /** Host side. */
    public void setDrone(boolean drone) {
        this.drone = drone;
    }

    public float getHullLevel() {
        return maxHitpoints <= 0 ? 0f : hitpoints / maxHitpoints;
    }

    /** Whether a living enemy is within the reach of the ship's longest weapon. */
    public boolean areAnyEnemiesInRange() {
        return enemyInRange(false);
    }

    /** The same, counting only enemies that are not fighters. */
    public boolean areSignificantEnemiesInRange() {
        return enemyInRange(true);
    }

    private boolean enemyInRange(boolean significant) {
        float range = 0f;
        for (WeaponAPI w : weapons) range = Math.max(range, w.getRange());
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (!s.isAlive() || s.getOwner() == owner || s.getOwner() > 1 || (significant && s.isFighter())) continue;
            if (org.lwjgl.util.vector.Vector2f.sub(s.getLocation(), location, null).length() - s.getCollisionRadius() <= range) return true;
        }
        return false;
    }

    /** Whether the ship has been ordered to retreat. */
    public boolean isRetreating() {
        return retreating;
    }

    public void setRetreating(boolean retreating, boolean direct) {
        this.retreating = retreating;
    }

    /** Detaches a module (null) or attaches the ship to a parent; a detached module moves by itself. */
    public void setParentStation(ShipAPI parent) {
        if (parentStation != null && parent != parentStation) parentStation.childModules.remove(this);
        parentStation = parent;
    }

    public void setStationSlot(WeaponSlotAPI slot) {
        stationSlot = slot;
    }

    /** Whether the ship counts as a station: its hull's setting unless set here. */
    public void setStation(boolean station) {
        this.station = station;
    }

    public void setCaptain(PersonAPI captain) {
        this.captain = captain;
    }

    /** Renderer: the ship is drawn leaving a launch bay; only recorded. */
    public void setAnimatedLaunch() {
    }

    /** Renderer: the layer the ship is drawn in; only recorded. */
    public CombatEngineLayers getLayer() {
        return layer;
    }

    public void setLayer(CombatEngineLayers layer) {
        this.layer = layer;
    }

    public float getMaxTurnRate() {
        return stats.getMaxTurnRate().getModifiedValue();
    }

    /**
     * Host side: one combat frame. The pilot and the AIs of the system and of a phase cloak that
     * is a system give their orders, the weapons advance, the orders move and turn the ship (a
     * module rides its parent's slot), each hull mod advances, the shield (before the listeners,
     * which may narrow it), its listeners while it lives, then the systems, which a wreck winds down
     * (their scripts get the ship's id and the system's id as their stat id; a living drone
     * launcher keeps its drones out), then the flux; the orders of the frame are then cleared.
     */
    @Override
    protected void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (isAlive()) {
            if (shipAI != null) shipAI.advance(amount);
            if (system != null && system.getAI() != null) {
                if (!systemAIReady) system.getAI().init(this, system, getAIFlags(), engine);
                systemAIReady = true;
                system.getAI().advance(amount, null, null, engine.nearestEnemy(this, location, Float.MAX_VALUE));
            }
            if (phaseCloak != null && phaseCloak.getAI() != null) {
                if (!cloakAIReady) phaseCloak.getAI().init(this, phaseCloak, getAIFlags(), engine);
                cloakAIReady = true;
                phaseCloak.getAI().advance(amount, null, null, engine.nearestEnemy(this, location, Float.MAX_VALUE));
            }
        }
        for (WeaponAPI w : weapons) w.advance(amount, engine);
        if (parentStation != null) {
            location.set(parentStation.toWorld(stationSlot.getLocation()));
            velocity.set(parentStation.getVelocity());
        } else {
            move(amount);
        }
        for (String id : new ArrayList<>(variant.getHullMods())) {
            HullModEffect e = effect(id);
            if (e != null) e.advanceInCombat(this, amount);
        }
        if (shield != null) {
            shield.advance(amount);
            if (fluxTracker.isOverloadedOrVenting()) shield.toggleOff();
        }
        if (isAlive()) {
            for (AdvanceableListener l : getListeners(AdvanceableListener.class)) l.advance(amount);
        } else {
            // a wreck's running systems wind down
            if (system != null) system.deactivate();
            if (phaseCloak != null) phaseCloak.deactivate();
        }
        if (system != null) system.advance(amount, stats, id + "_" + system.getId());
        if (system instanceof DroneLauncherShipSystemAPI launcher && isAlive()) launcher.launchDrones(this, amount);
        if (phaseCloak != null) phaseCloak.advance(amount, stats, id + "_" + phaseCloak.getId());
        getAIFlags().advance(amount);
        fluxTracker.advance(amount);
        engineController.orders.clear();
        blocked.clear();
    }

    private void move(float amount) {
        Set<ShipCommand> o = engineController.orders;
        float turnAcc = stats.getTurnAcceleration().getModifiedValue() * amount, maxTurn = stats.getMaxTurnRate().getModifiedValue();
        if (o.contains(ShipCommand.TURN_LEFT)) angularVelocity = Math.min(maxTurn, angularVelocity + turnAcc);
        else if (o.contains(ShipCommand.TURN_RIGHT)) angularVelocity = Math.max(-maxTurn, angularVelocity - turnAcc);
        else angularVelocity = Math.signum(angularVelocity) * Math.max(0f, Math.abs(angularVelocity) - turnAcc);
        double a = Math.toRadians(facing);
        float acc = getAcceleration() * amount;
        if (o.contains(ShipCommand.ACCELERATE)) velocity.translate((float) Math.cos(a) * acc, (float) Math.sin(a) * acc);
        if (o.contains(ShipCommand.ACCELERATE_BACKWARDS)) velocity.translate(-(float) Math.cos(a) * acc, -(float) Math.sin(a) * acc);
        if (o.contains(ShipCommand.STRAFE_LEFT)) velocity.translate(-(float) Math.sin(a) * acc, (float) Math.cos(a) * acc);
        if (o.contains(ShipCommand.STRAFE_RIGHT)) velocity.translate((float) Math.sin(a) * acc, -(float) Math.cos(a) * acc);
        if (o.contains(ShipCommand.DECELERATE) && velocity.length() > 0) {
            float speed = velocity.length();
            velocity.scale(Math.max(0f, speed - stats.getDeceleration().getModifiedValue() * amount) / speed);
        }
        float max = getMaxSpeed();
        if (velocity.length() > max) {
            if (max <= 0) velocity.set(0, 0);
            else velocity.scale(max / velocity.length());
        }
        super.advance(amount);
    }

    /** Armour takes the hit first, scaled by its damage-taken multiplier; the rest reaches the hull. Damage listeners are told. */
    @Override
    protected void takeDamage(float damage, Object source, ApplyDamageResultAPI result) {
        float armorMult = stats.getArmorDamageTakenMult().getModifiedValue();
        float toArmor = armorGrid.damage(damage * armorMult);
        float left = armorMult > 0 ? damage - toArmor / armorMult : 0f;
        float toHull = Math.min(hitpoints, left * stats.getHullDamageTakenMult().getModifiedValue());
        result.setTotalDamageToArmor(toArmor);
        result.setDamageToHull(toHull);
        for (DamageListener l : getListeners(DamageListener.class)) l.reportDamageApplied(source, this, result);
        hitpoints -= toHull;
    }
}
