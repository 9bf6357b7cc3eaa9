// Stand-in for the game's weapon: a weapon spec mounted in a slot of a ship; it aims, charges, fires and cools down, running its effect plugins.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;
import com.fs.starfarer.api.graphics.AnimationAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class WeaponAPI {
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(WeaponAPI.class);
    public enum WeaponType {
        BALLISTIC, ENERGY, MISSILE, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, LAUNCH_BAY, STATION_MODULE
    }

    public enum WeaponSize {
        SMALL, MEDIUM, LARGE
    }

    public enum AIHints {
        PD, PD_ALSO, PD_ONLY, STRIKE, DANGEROUS, GUIDED_POOR, DO_NOT_AIM, HEATSEEKER, CONSERVE_ALL, CONSERVE_FOR_ANTI_ARMOR,
        DO_NOT_CONSERVE, USE_VS_FRIGATES, CONSERVE_1, CONSERVE_2, CONSERVE_3, CONSERVE_4, CONSERVE_5
    }

    private WeaponSpecAPI spec;
    private final WeaponSlotAPI slot;
    private final ShipAPI ship;
    private int maxAmmo;
    private final EveryFrameWeaponEffectPlugin effect;
    private final OnFireEffectPlugin onFire;
    private final AnimationAPI animation;
    private final SpriteAPI sprite;
    private int ammo;
    private float currAngle, cooldownRemaining, chargeLevel, currHealth;
    private final float maxHealth;
    private boolean firing, stopped, forceFire, forceNoFire, disabled, permanentlyDisabled, suspendTurning;
    private final AmmoTrackerAPI ammoTracker;
    private final List<MissileRenderDataAPI> missileRenderData = new ArrayList<>();
    private BeamAPI beam;
    private BeamEffectPlugin beamEffect;
    private boolean beamFiring;

    public WeaponAPI(WeaponSpecAPI spec, WeaponSlotAPI slot, ShipAPI ship) {
        this.spec = spec;
        this.slot = slot;
        this.ship = ship;
        float base = spec.getMaxAmmo();
        if (base != Integer.MAX_VALUE && spec.getType() == WeaponType.MISSILE)
            base = ship.getMutableStats().getMissileAmmoBonus().computeEffective(base);
        maxAmmo = (int) base;
        ammo = maxAmmo;
        maxHealth = currHealth = spec.num("hitpoints", 100f);
        currAngle = ship.getFacing() + slot.getAngle();
        JSONObject wpn = spec.getWpn();
        effect = (EveryFrameWeaponEffectPlugin) create(wpn.optString("everyFrameEffect"));
        Object fire = create(wpn.optString("onFireEffect"));
        onFire = fire != null ? (OnFireEffectPlugin) fire : effect instanceof OnFireEffectPlugin ? (OnFireEffectPlugin) effect : null;
        animation = wpn.optInt("numFrames") > 0 ? new AnimationAPI(wpn.getInt("numFrames"), (float) wpn.optDouble("frameRate", 0)) : null;
        sprite = Global.getSettings().getSprite(wpn.optString("turretSprite", spec.getWeaponId()));
        ammoTracker = new AmmoTrackerAPI(this, spec.num("ammo/sec", 0f), spec.num("reload size", 1f));
        JSONArray offsets = wpn.optJSONArray(slot.isTurret() ? "turretOffsets" : "hardpointOffsets");
        if (offsets == null || offsets.length() < 2) missileRenderData.add(new MissileRenderDataAPI(this, new Vector2f()));
        for (int i = 0; offsets != null && i + 1 < offsets.length(); i += 2)
            missileRenderData.add(new MissileRenderDataAPI(this, new Vector2f((float) offsets.getDouble(i), (float) offsets.getDouble(i + 1))));
    }

    /** What a weapon spec says of its damage. */
    public static class DerivedWeaponStatsAPI {
        private final float damagePerShot, dps, fluxPerDam, fluxPerSecond, damageOver30Sec;

        /** From the row: a shot's damage and flux and the seconds between shots, or a beam's damage and flux per second. */
        public DerivedWeaponStatsAPI(float damagePerShot, float dps, float energyPerShot, float energyPerSecond, float chargedown) {
            this.damagePerShot = damagePerShot;
            this.dps = dps;
            boolean beam = damagePerShot <= 0;
            float between = chargedown > 0 ? chargedown : 1f;
            fluxPerDam = beam ? (dps > 0 ? energyPerSecond / dps : 0f) : energyPerShot / damagePerShot;
            fluxPerSecond = beam ? energyPerSecond : energyPerShot / between;
            damageOver30Sec = 30f * (beam ? dps : damagePerShot / between);
        }

        /** Flux spent per point of damage dealt. */
        public float getFluxPerDam() {
            return fluxPerDam;
        }

        public float getFluxPerSecond() {
            return fluxPerSecond;
        }

        public float getDamageOver30Sec() {
            return damageOver30Sec;
        }

        /** Damage of one burst: the stand-in's bursts are one shot, a beam's one second of fire. */
        public float getBurstDamage() {
            return getDamagePerShot();
        }

        /** Damage of one shot; a beam's is its damage per second. */
        public float getDamagePerShot() {
            return damagePerShot > 0 ? damagePerShot : dps;
        }

        public float getDps() {
            return dps;
        }
    }

    public DerivedWeaponStatsAPI getDerivedStats() {
        return spec.getDerivedStats();
    }

    public WeaponSize getSize() {
        return spec.getSize();
    }

    public AmmoTrackerAPI getAmmoTracker() {
        return ammoTracker;
    }

    /** Ammo regained per second (0 for a weapon that does not reload). */
    public float getAmmoPerSecond() {
        return ammoTracker.getAmmoPerSecond();
    }

    public void setMaxAmmo(int maxAmmo) {
        this.maxAmmo = maxAmmo;
    }

    /** Speed of its shots. */
    public float getProjectileSpeed() {
        return spec.num("proj speed", 0f);
    }

    /** Where a launcher shows its loaded missiles: one entry per barrel offset of its .wpn. */
    public List<MissileRenderDataAPI> getMissileRenderData() {
        return missileRenderData;
    }

    /** While set, the weapon stops turning toward targets by itself. */
    public void setSuspendAutomaticTurning(boolean suspend) {
        suspendTurning = suspend;
    }

    public boolean isPermanentlyDisabled() {
        return permanentlyDisabled;
    }

    /** An instance of the named class (a weapon's, projectile's or system's plugin), or null where none is named. */
    static Object create(String cls) {
        return Global.getSettings().newInstance(cls);
    }

    public String getId() {
        return spec.getWeaponId();
    }

    public String getDisplayName() {
        return spec.getWeaponName();
    }

    public WeaponSpecAPI getSpec() {
        return spec;
    }

    public WeaponSlotAPI getSlot() {
        return slot;
    }

    public ShipAPI getShip() {
        return ship;
    }

    public WeaponType getType() {
        return spec.getType();
    }

    public int getAmmo() {
        return ammo;
    }

    /** Whether it has a magazine (unlimited weapons have max ammo Integer.MAX_VALUE, as the mod expects). */
    public boolean usesAmmo() {
        return maxAmmo != Integer.MAX_VALUE;
    }

    public int getMaxAmmo() {
        return maxAmmo;
    }

    public void setAmmo(int ammo) {
        this.ammo = ammo;
    }

    public EveryFrameWeaponEffectPlugin getEffectPlugin() {
        return effect;
    }

    public AnimationAPI getAnimation() {
        return animation;
    }

    public SpriteAPI getSprite() {
        return sprite;
    }

    /** Where the weapon is now: its slot on the moving, turning ship. */
    public Vector2f getLocation() {
        return ship.toWorld(slot.getLocation());
    }

    public float getCurrAngle() {
        return currAngle;
    }

    public void setCurrAngle(float angle) {
        currAngle = angle;
    }

    public float getTurnRate() {
        return spec.num("turn rate", 0f);
    }

    /** Base range changed by the ship's WeaponBaseRangeModifier listeners, then its range bonuses, then its WeaponRangeModifier listeners. */
    public float getRange() {
        float base = spec.getMaxRange(), percent = 0f, flat = 0f, mult = 1f;
        for (WeaponBaseRangeModifier m : ship.getListeners(WeaponBaseRangeModifier.class)) {
            percent += m.getWeaponBaseRangePercentMod(ship, this);
            flat += m.getWeaponBaseRangeFlatMod(ship, this);
            mult *= m.getWeaponBaseRangeMultMod(ship, this);
        }
        float range = (base * (1f + percent / 100f) + flat) * mult;
        if (getType() == WeaponType.MISSILE) range = ship.getMutableStats().getMissileWeaponRangeBonus().computeEffective(range);
        else if (getType() == WeaponType.ENERGY) range = ship.getMutableStats().getEnergyWeaponRangeBonus().computeEffective(range);
        else if (getType() == WeaponType.BALLISTIC) range = ship.getMutableStats().getBallisticWeaponRangeBonus().computeEffective(range);
        percent = 0f;
        flat = 0f;
        mult = 1f;
        for (com.fs.starfarer.api.combat.listeners.WeaponRangeModifier m : ship.getListeners(com.fs.starfarer.api.combat.listeners.WeaponRangeModifier.class)) {
            percent += m.getWeaponRangePercentMod(ship, this);
            flat += m.getWeaponRangeFlatMod(ship, this);
            mult *= m.getWeaponRangeMultMod(ship, this);
        }
        return (range * (1f + percent / 100f) + flat) * mult;
    }

    /** Seconds between shots; a missile weapon's are cut by the ship's missile rate of fire. */
    public float getCooldown() {
        float c = spec.num("chargedown", 0f);
        if (getType() == WeaponType.ENERGY) return c / ship.getMutableStats().getEnergyRoFMult().getModifiedValue();
        return getType() == WeaponType.MISSILE ? c / ship.getMutableStats().getMissileRoFMult().getModifiedValue() : c;
    }

    public float getCooldownRemaining() {
        return cooldownRemaining;
    }

    public void setRemainingCooldownTo(float value) {
        cooldownRemaining = value;
    }

    public float getChargeLevel() {
        return chargeLevel;
    }

    public boolean isFiring() {
        return firing;
    }

    public void stopFiring() {
        stopped = true;
        firing = false;
    }

    public void setForceFireOneFrame(boolean force) {
        forceFire = force;
    }

    public void setForceNoFireOneFrame(boolean force) {
        forceNoFire = force;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Knocks the weapon out: it has no health left until repaired. */
    public void disable(boolean permanent) {
        disabled = true;
        permanentlyDisabled |= permanent;
        currHealth = 0f;
    }

    /** Hit points of the weapon: the row's "hitpoints" (100 where it gives none). */
    public float getMaxHealth() {
        return maxHealth;
    }

    public float getCurrHealth() {
        return currHealth;
    }

    public void setCurrHealth(float health) {
        currHealth = Math.max(0f, Math.min(maxHealth, health));
    }

    /** Knocks the weapon out until repaired. */
    public void disable() {
        disable(false);
    }

    /**
     * Degrees by which the point's bearing from the weapon lies outside its slot's arc (centred on
     * the ship's facing plus the slot's angle); 0 inside it.
     */
    public float distanceFromArc(Vector2f point) {
        float a = CombatEngineAPI.angle(getLocation(), point);
        float d = Math.abs(((a - ship.getFacing() - slot.getAngle()) % 360f + 540f) % 360f - 180f);
        return Math.max(0f, d - slot.getArc() * 0.5f);
    }

    /** Host side: the autofire AI a mod's plugin picked for it, or null where the host aims it. */
    AutofireAIPlugin getAutofireAI() {
        return autofireAI;
    }

    /** Degrees of spread of its next shot: the row's "min spread" (the stand-in's spread does not grow). */
    public float getCurrSpread() {
        return spec.num("min spread", 0f);
    }

    /** Flux one shot costs: the row's "energy/shot". */
    public float getFluxCostToFire() {
        return spec.num("energy/shot", 0f);
    }

    public boolean isBeam() {
        return spec.isBeam();
    }

    /** A beam that fires for a set time: the row gives a "burst duration". */
    public boolean isBurstBeam() {
        return spec.isBeam() && spec.num("burst duration", 0f) > 0f;
    }

    /** Firing a weapon whose shots come in bursts (the row's "burst size" above 1). */
    public boolean isInBurst() {
        return firing && spec.getBurstSize() > 1;
    }

    public DamageType getDamageType() {
        return spec.getDamageType();
    }

    public boolean hasAIHint(AIHints hint) {
        return spec.getAIHints().contains(hint);
    }

    /** Gives this weapon its own copy of its spec, so changes to it touch no other weapon. */
    public void ensureClonedSpec() {
        if (!clonedSpec) spec = spec.copy();
        clonedSpec = true;
    }

    private boolean clonedSpec;
    private final SpriteAPI barrelSprite = new SpriteAPI("barrel"), underSprite = new SpriteAPI("under");

    /** Renderer: the barrel and under sprites; kept, drawn by nothing. */
    public SpriteAPI getBarrelSpriteAPI() {
        return barrelSprite;
    }

    public SpriteAPI getUnderSpriteAPI() {
        return underSprite;
    }

    /** Renderer: the glow drawn over the weapon; draws nothing. */
    public void setGlowAmount(int amount, java.awt.Color color) {
    }

    /** Where barrel i fires from: its offset from the .wpn turned with the weapon, or the weapon's location. */
    public Vector2f getFirePoint(int i) {
        return missileRenderData.get(Math.min(i, missileRenderData.size() - 1)).getMissileCenterLocation();
    }

    /** Back in action at full health, unless knocked out for good. */
    public void repair() {
        if (permanentlyDisabled) return;
        disabled = false;
        currHealth = maxHealth;
    }

    private AutofireAIPlugin autofireAI;
    private boolean autofireAsked;

    /**
     * Host side: one frame. The effect plugin runs first; then the weapon turns toward the nearest
     * enemy in range and, on autofire or when forced, charges up and fires once the cooldown is over
     * and ammo is left. A weapon whose autofire AI a mod's plugin picks (asked on its first frame)
     * turns toward that AI's target instead and fires on autofire when the AI says so. A shot costs its flux (changed by the ship's flux cost bonus for its type), spawns the projectile at its first barrel (getFirePoint(0)) and runs the on-fire plugin; a beam costs its flux per second (soft flux, at its level, with the same bonus) and hurts its
     * target every frame it fires, and when it stops its level falls to 0 over the chargedown, still hitting and running its beam effect.
     */
    void advance(float amount, CombatEngineAPI engine) {
        cooldownRemaining = Math.max(0f, cooldownRemaining - amount);
        if (animation != null) animation.advance(amount);
        if (effect != null) effect.advance(amount, engine, this);
        ammoTracker.advance(amount);
        WeaponGroupAPI group = ship.getWeaponGroupFor(this);
        if (!autofireAsked) {
            autofireAsked = true;
            autofireAI = Global.getSettings().getModManager().pick(p -> p.pickWeaponAutofireAI(this));
        }
        boolean aimed = forceFire;
        ShipAPI target;
        if (autofireAI != null && group != null) {
            autofireAI.advance(amount);
            target = autofireAI.getTargetShip();
            Vector2f aim = autofireAI.getTarget();
            if (aim != null && !suspendTurning) {
                float diff = ((CombatEngineAPI.angle(getLocation(), aim) - currAngle) % 360f + 540f) % 360f - 180f;
                float turn = getTurnRate() * amount;
                currAngle += Math.max(-turn, Math.min(turn, diff));
            }
            aimed |= autofireAI.shouldFire() && group.isAutofiring() && !ship.isHoldFire();
        } else if ((target = group == null ? null : engine.nearestEnemy(ship, getLocation(), getRange())) != null) {
            float want = CombatEngineAPI.angle(getLocation(), target.getLocation());
            float diff = ((want - currAngle) % 360f + 540f) % 360f - 180f;
            float turn = getTurnRate() * amount;
            if (!suspendTurning) currAngle += Math.max(-turn, Math.min(turn, diff));
            aimed |= Math.abs(diff) <= turn + 5f && group.isAutofiring() && !ship.isHoldFire();
        }
        firing = aimed && !forceNoFire && !stopped && !disabled && ship.isAlive() && (!usesAmmo() || ammo > 0);
        if (firing && cooldownRemaining == 0f) {
            if (spec.isBeam()) {
                chargeLevel = 1f;
                // each time it starts firing: a new beam, with a new instance of its effect plugin
                if (!beamFiring) {
                    beam = new BeamAPI(this, spec.num("damage/second", 0f), spec.getDamageType());
                    beamEffect = (BeamEffectPlugin) create(spec.getWpn().optString("beamEffect"));
                }
                beamFiring = true;
                beamFrame(target, amount, engine);
            } else {
                float up = spec.num("chargeup", 0f);
                chargeLevel = up <= 0 ? 1f : Math.min(1f, chargeLevel + amount / up);
                if (chargeLevel >= 1f) fire(engine);
            }
        } else if (!firing && beamFiring && !disabled && ship.isAlive() && (chargeLevel -= amount / spec.num("chargedown", 0f)) > 0f) {
            // a beam that stops firing winds down over its chargedown, hitting at its falling level
            beamFrame(target, amount, engine);
        } else if (!firing) {
            if (beamFiring) log.info(String.format("%s's beam ends after %.1f s: %.0f damage", getId(), beam.seconds, beam.dealt));
            chargeLevel = 0f;
            beamFiring = false;
        }
        forceFire = forceNoFire = stopped = false;
    }

    /** A beam's frame: it costs its flux per second at its level (soft flux), hits and runs its beam effect. */
    private void beamFrame(ShipAPI target, float amount, CombatEngineAPI engine) {
        ship.getFluxTracker().increaseFlux(fluxCost(spec.num("energy/second", 0f)) * amount * chargeLevel, false);
        beam.aim(target);
        engine.fireBeam(beam, amount);
        if (beamEffect != null) beamEffect.advance(amount, engine, beam);
    }

    /** Flux changed by the ship's flux cost bonus for its type. */
    private float fluxCost(float flux) {
        if (getType() == WeaponType.BALLISTIC) flux = ship.getMutableStats().getBallisticWeaponFluxCostMod().computeEffective(flux);
        if (getType() == WeaponType.ENERGY) flux = ship.getMutableStats().getEnergyWeaponFluxCostMod().computeEffective(flux);
        return flux;
    }

    private void fire(CombatEngineAPI engine) {
        if (usesAmmo()) ammo--;
        chargeLevel = 0f;
        cooldownRemaining = getCooldown();
        ship.getFluxTracker().increaseFlux(fluxCost(spec.num("energy/shot", 0f)), true);
        DamagingProjectileAPI p = (DamagingProjectileAPI) engine.spawnProjectile(ship, this, getId(), getFirePoint(0), currAngle, ship.getVelocity());
        if (onFire != null) onFire.onFire(p, this, engine);
    }
}
