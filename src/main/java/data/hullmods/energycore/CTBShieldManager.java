/*
 * Absorbs damage to a ship into a pooled energy store and its flux, on behalf of a set of
 * registered shield pieces. While the manager is active and enough pieces are registered, the
 * inner damage listener cancels hull hits. It records each hit in a per-frame map keyed by the
 * damage source object. Every frame, advance() flushes that map through the six-argument getFlux,
 * which plays hit sounds, drains the energy store first and then raises ship flux. The store is
 * refilled from outside through EnergyCharge, with getEnergyReq limiting how much is asked for per
 * frame.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBBasicShieldBlockControl;
import data.scripts.impl.CTBEnergyChargeSys;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBShieldManager implements
        CTBEnergyChargeSys,
        CTBBasicShieldBlockControl,
        CTBCombatDataPlugin.CTBCombatData {

    /**
     * Only read through isOverload(); nothing shown here assigns it, so it stays false.
     */
    private boolean isOverload = false;
    /**
     * The energy buffer that getFlux drains before any flux reaches the ship's flux tracker. It
     * stays between 0 and EnergyMaxStorage.
     */
    private float EnergyStorage = 0;
    /**
     * Ten percent of the ship's max flux, fixed at construction. For example, 5000 max flux gives
     * a 500 store.
     */
    private final float EnergyMaxStorage;
    @Override
    public void remove() {
        // can't remove
    }
    @Override
    public boolean shouldRemove() {
        return false;
    }
    private boolean isActive = false;
    private final ShipAPI ship;
    /**
     * Seconds since getFlux last absorbed damage. It starts at 10 so a fresh ship reads as long
     * untouched, and advance only counts it up while it is below 10.
     */
    private float since = 10;
    private boolean washit = false;
    /**
     * Shield pieces registered through addShield. Their count decides both whether hits are
     * absorbed (at least 10) and canEnableShield (an exact match with MODULE_NUM).
     */
    private final List<CTBEnergyChargeSys> shields = new ArrayList<>();
    /**
     * Damage gathered during the current frame, keyed by the damage param object. Each value holds
     * flux, source, target, location, hardFlux, damage type and direction. advance empties it
     * every frame.
     */
    private final Map<Object, Map<String, Object>> DamageRecordmap = new HashMap<>();
    /**
     * The number of shield pieces each hull size must register before canEnableShield returns
     * true.
     */
    private final static Map<ShipAPI.HullSize, Integer> MODULE_NUM = new HashMap<>();

    public CTBShieldManager(ShipAPI ship) {
        this.ship = ship;
        // The listener is what feeds the damage map, so it must be attached before any hit can be
        // absorbed.
        ship.addListener(new CTBShieldManagerDamageTakenListener(this));
        EnergyMaxStorage = ship.getMaxFlux() * 0.1f;
        EnergyStorage = EnergyMaxStorage;

    }

    @Override
    public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        return dataplugin.getEnergyCoreScript(ship, creatnew);
    }

    /**
     * Records one absorbed hit for the end-of-frame flush. Within a frame, hits from the same
     * non-beam param are de-duplicated: only the largest is kept at full value, and every smaller
     * one is charged at once at 10% with no sound. For example, hits of 50 then 200 from one key
     * charge 5 now and keep 200. Hits of 200 then 50 keep 200 and charge 5.
     */
    public void getFlux(float flux, Object param, CombatEntityAPI DamageSource,
            CombatEntityAPI DamageTarget, Vector2f point, boolean hardFlux, DamageType type, float dir) {

        if (!wasHit()) {
            washit = true;
        }
        // All EMP arcs share the single key "EMPArc", and null params share "NullParam". Each
        // therefore counts as one source per frame.
        if (param instanceof EmpArcEntityAPI) {
            String replace = "EMPArc";
            param = replace;
        } else if (param == null) {
            param = "NullParam";
        }
        if (DamageRecordmap.get(param) == null) {
            Map<String, Object> mp = new HashMap<>();
            mp.put("flux", flux);
            mp.put("Source", DamageSource);
            mp.put("Target", DamageTarget);
            mp.put("Location", point);
            mp.put("hardFlux", hardFlux);
            mp.put("DamageType", type);
            mp.put("Direction", dir);
            DamageRecordmap.put(param, mp);
        } else if (param instanceof BeamAPI) {
            Map<String, Object> mp = DamageRecordmap.get(param);
            mp.put("flux", (float) mp.get("flux") + flux);
            mp.put("Source", DamageSource);
            mp.put("Target", DamageTarget);
            mp.put("Location", point);
            mp.put("hardFlux", hardFlux);
            mp.put("DamageType", type);
            mp.put("Direction", dir);
            DamageRecordmap.put(param, mp);
        } else if ((float) DamageRecordmap.get(param).get("flux") < flux) {
            getFlux(
                    (float) DamageRecordmap.get(param).get("flux") * 0.1f,
                    DamageSource,
                    DamageTarget,
                    point,
                    hardFlux,
                    null);
            Map<String, Object> mp = DamageRecordmap.get(param);
            mp.put("flux", flux);
            mp.put("Source", DamageSource);
            mp.put("Target", DamageTarget);
            mp.put("Location", point);
            mp.put("hardFlux", hardFlux);
            mp.put("DamageType", type);
            mp.put("Direction", dir);
            DamageRecordmap.put(param, mp);

        } else {
            getFlux(flux * 0.1f,
                    DamageSource,
                    DamageTarget,
                    point,
                    hardFlux,
                    null);
        }
    }

    /**
     * Returns 0.8 adjusted by the ship's shield damage taken stat. Shield-damage hullmods
     * therefore scale absorbed damage the same way they would scale shield hits.
     */
    public static float getShieldEfficiency(ShipAPI ship) {
        return compute(0.8f,
                ship.getMutableStats().getShieldDamageTakenMult(),
                null);
    }

    /**
     * Applies the percent and flat modifiers of up to two stats to a base, then multiplies by
     * their combined multipliers. For example, base 0.8 with −20 percent, flat 0 and mult 1 gives
     * 0.8 − 0.16 = 0.64.
     */
    private static float compute(float base, MutableStat stat1, MutableStat stat2) {
        float flatMod = 0;
        float percentMod = 0;
        float mult = 1;
        if (stat1 != null) {
            percentMod += stat1.getPercentMod();
            flatMod += stat1.getFlatMod();
            mult *= stat1.getMult();
        }
        if (stat2 != null) {
            percentMod += stat2.getPercentMod();
            flatMod += stat2.getFlatMod();
            mult *= stat2.getMult();
        }
        float modified;
        modified = base + ((base * percentMod) / 100f) + flatMod;
        modified *= mult;
        return modified;
    }

    /**
     * Charges already-computed damage against the ship, plays an optional sound and shows a gray
     * damage number. DamageTarget must be non-null whenever a sound id is given, because its
     * velocity is read.
     */
    public void getFlux(float flux,
            CombatEntityAPI DamageSource,
            CombatEntityAPI DamageTarget, Vector2f point,
            boolean hardFlux, String soundid) {

        float ShieldEfficiency = getShieldEfficiency(ship);
        if (soundid != null) {
            Global.getSoundPlayer().playSound(soundid, 1.0f, 1.0f, point, DamageTarget.getVelocity());
        }
        since = 0;
        // The shield efficiency multiplier is applied before the energy store is drained.
        flux *= ShieldEfficiency;
        // The store covers the whole hit only if it holds strictly more. Otherwise the remainder
        // goes to flux. For example, with a store of 100 and a hit of 150, 50 flux is added and
        // the store drops to 0.
        if (EnergyStorage > flux) {
            EnergyStorage -= flux;
        } else {
            ship.getFluxTracker().increaseFlux(flux - EnergyStorage, hardFlux);
            EnergyStorage = 0;
        }

        if (flux != 0 && DamageTarget instanceof ShipAPI) {
            // Damage numbers always show when the hit target's parent station is the player ship.
            // Otherwise they show only when the source is a ship and the standard floaty check
            // allows it.
            if (Global.getCombatEngine().getPlayerShip() == ((ShipAPI) DamageTarget).getParentStation()) {
                Global.getCombatEngine().addFloatingDamageText(point, flux, Color.gray, DamageTarget, DamageSource);
            } else {
                if (DamageSource instanceof ShipAPI) {
                    if (Misc.shouldShowDamageFloaty((ShipAPI) DamageSource, (ShipAPI) DamageTarget)) {
                        Global.getCombatEngine().addFloatingDamageText(point, flux, Color.gray, DamageTarget, DamageSource);
                    }
                }
            }

        }

    }

    /**
     * True while hull and EMP damage are reduced and the listener is rerouting hits into the
     * store.
     */
    public boolean noCollision = false;
    /**
     * Keeps the protection for about one frame's time after the manager turns inactive, before it
     * is removed.
     */
    private float chargedownTimer = 0;

    static {
        MODULE_NUM.put(ShipAPI.HullSize.CAPITAL_SHIP, 49);
        MODULE_NUM.put(ShipAPI.HullSize.CRUISER, 15);
        MODULE_NUM.put(ShipAPI.HullSize.DESTROYER, 15);
        MODULE_NUM.put(ShipAPI.HullSize.FRIGATE, 15);
        MODULE_NUM.put(ShipAPI.HullSize.FIGHTER, 999);
    }

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) {
            return;
        }
        if (engine.isPaused() == true) {
            return;
        }
        // The map is cleared at the end of each advance, so wasHit stays true only for frames in
        // which new hits were recorded.
        if (DamageRecordmap.isEmpty()) {
            washit = false;
        }
        if (isActive) {
            // The stat changes are applied once, when protection first switches on. The 0.01 hull
            // multiplier only limits hull damage if something gets past the listener, which zeroes
            // most damage itself.
            if (!noCollision && shields.size() >= 10) {
                ship.getMutableStats().getHullDamageTakenMult().modifyMult("CTBShieldManager", 0.01f);
                ship.getMutableStats().getEmpDamageTakenMult().modifyMult("CTBShieldManager", 0f);
                noCollision = true;
                chargedownTimer = amount;
            }
        } else {
            if (noCollision) {
                if (chargedownTimer > 0) {
                    chargedownTimer -= amount;
                } else {
                    ship.getMutableStats().getHullDamageTakenMult().unmodify("CTBShieldManager");
                    ship.getMutableStats().getEmpDamageTakenMult().unmodify("CTBShieldManager");
                    noCollision = false;
                }
            }
        }

        // type is not reset inside the loop. A beam entry therefore takes the suffix of a non-beam
        // entry handled earlier in the same pass. If there was none, it gets no sound.
        String soundid = null;
        String type = null;
        for (Object dmg : DamageRecordmap.keySet()) {
            if (dmg == null) {
                continue;
            }
            float f = (float) DamageRecordmap.get(dmg).get("flux");
            if (!(dmg instanceof BeamAPI)) {
                if ((DamageType) DamageRecordmap.get(dmg).get("DamageType") == DamageType.ENERGY) {
                    type = "_energy";
                } else {
                    type = "_gun";
                }
            }
            // The sound weight depends on the recorded flux before shield efficiency: under 100 is
            // light, under 300 is solid, otherwise heavy. For example, an energy hit of 250 gives
            // "hit_shield_solid_energy".
            if (f < 100) {
                soundid = "hit_shield_light";
            } else if (f < 300) {
                soundid = "hit_shield_solid";
            } else {
                soundid = "hit_shield_heavy";
            }

            if (type == null) {
                soundid = null;
            } else {
                soundid += type;
            }

            if (f != 0) {
                getFlux(
                        f,
                        (CombatEntityAPI) DamageRecordmap.get(dmg).get("Source"),
                        (CombatEntityAPI) DamageRecordmap.get(dmg).get("Target"),
                        (Vector2f) DamageRecordmap.get(dmg).get("Location"),
                        (boolean) DamageRecordmap.get(dmg).get("hardFlux"),
                        soundid);
                // Ripple visuals are drawn only when the shader library was detected. The raw
                // recorded flux sets their strength.
                if (CTBModPlugin.hasShaderLib) {
                    CTBGraphicsLibAction.createHitRipple(
                            (Vector2f) DamageRecordmap.get(dmg).get("Location"),
                            ship.getVelocity(),
                            f,
                            (DamageType) DamageRecordmap.get(dmg).get("DamageType"),
                            (Float) DamageRecordmap.get(dmg).get("Direction"),
                            ship.getShieldRadiusEvenIfNoShield());
                }
            }

        }
        // Clearing after the flush ensures each recorded hit is charged exactly once.
        DamageRecordmap.clear();

        if (since < 10) {
            since += amount;
        }

    }

    @Override
    public boolean isOverload() {
        return isOverload;
    }

    @Override
    public void EnergyCharge(float charge) {
        // Negative charge is ignored, so this method can never drain the store.
        if (charge < 0) {
            charge = 0;
        }
        EnergyStorage = Math.min(EnergyStorage + charge, EnergyMaxStorage);
    }

    @Override
    public float getEnergyReq(float amount) {
        // Asks for the smaller of 30% of the missing energy and 20% of capacity, each scaled by
        // frame time. For example, with capacity 1000 and storage 500, that is min(150, 200) = 150
        // per second.
        return Math.min((EnergyMaxStorage - EnergyStorage) * 0.3f * amount, EnergyMaxStorage * 0.2f * amount);
    }

    @Override
    public boolean isFullyCharged() {
        // Exact equality works because EnergyCharge clamps to EnergyMaxStorage exactly.
        return EnergyStorage == EnergyMaxStorage;
    }

    @Override
    public void addShield(CTBEnergyChargeSys shield) {
        shields.add(shield);
    }

    /**
     * Overload reports from shield pieces are accepted but have no effect here.
     */
    @Override
    public void reportShieldOverload(CTBEnergyChargeSys shield, boolean add) {

    }

    @Override
    public List<CTBEnergyChargeSys> getAllShields() {
        // Returns the live internal list, so callers see later additions.
        return shields;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    public boolean canEnableShield() {
        return shields.size() == MODULE_NUM.get(ship.getHullSize());
    }

    @Override
    public void Toogle(boolean isActive) {
        // Switching to the current state does nothing, so pieces are not toggled again. Null
        // entries in the list are skipped.
        if (this.isActive == isActive) {
            return;
        }
        this.isActive = isActive;
        for (CTBEnergyChargeSys shield : shields) {
            if (shield != null) {
                shield.Toogle(isActive);
            }
        }
    }

    @Override
    public float getSinceLastDamageTaken() {
        return since;
    }

    @Override
    public boolean wasHit() {
        return washit;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        advance(amount);
    }

    private class CTBShieldManagerDamageTakenListener implements DamageTakenModifier {

        private final CTBShieldManager script;

        public CTBShieldManagerDamageTakenListener(CTBShieldManager script) {
            this.script = script;
        }

        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage,
                Vector2f point, boolean shieldHit) {

            if (script == null) {
                return null;
            }

            // Hits are rerouted only while protection is on, and only if they did not land on a
            // shield.
            if (script.noCollision) {
                if (script.ship == null || shieldHit) {
                    return null;
                }

                float dmg = damage.getDamage();
                boolean hardFlux = true;

                // Type scaling on the way into the store: high explosive ×0.5, kinetic ×2,
                // fragmentation ×0.25. Energy and any other type are kept as is.
                if (damage.getType() == DamageType.HIGH_EXPLOSIVE) {
                    dmg *= 0.5f;
                } else if (damage.getType() == DamageType.KINETIC) {
                    dmg *= 2f;
                } else if (damage.getType() == DamageType.FRAGMENTATION) {
                    dmg *= 0.25f;
                }

                if (dmg == 0) {
                    return null;
                }

                // The entity that owns the damage stats is preferred as the source. If there is
                // none, the target is used.
                CombatEntityAPI dmgs = null;
                if (damage.getStats() != null && damage.getStats().getEntity() != null) {
                    dmgs = damage.getStats().getEntity();
                } else {
                    dmgs = target;
                }

                // The angle from the ship's center to the impact point. It is later passed to the
                // ripple effect as the hit direction.
                float dir = VectorUtils.getAngle(target.getLocation(), point);

                script.getFlux(dmg, param, dmgs, script.ship, point, hardFlux, damage.getType(), dir);

                // The hit is zeroed only after it is recorded, so the store or flux pays instead
                // of the hull.
                damage.setDamage(0f);
            }
            return null;
        }
    }

}
