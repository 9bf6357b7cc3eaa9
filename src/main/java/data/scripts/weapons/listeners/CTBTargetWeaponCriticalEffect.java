/*
 * Tracks local damage to a ship's weapon mounts and knocks out mounts that take too much.
 * applyDamage adds each hit's damage to every mount within a size-based radius of the hit point.
 * Once a mount's total exceeds its size-times-type threshold, it is disabled and put in
 * DamagedAlready, and it may lose ammo and trigger a side effect. The side effect is an erosion
 * ammo blast, EMP arcs for beam and energy weapons, or a damaging explosion for the rest. advance
 * drains every record over time and frees a mount for new hits once its record reaches zero, and
 * getInstance keeps a single listener per ship.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.CTBUseErosionAmmo;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class CTBTargetWeaponCriticalEffect implements AdvanceableListener {
    /**
     * Hit radius around a mount by size; a hit further away leaves that mount alone. Also sets the
     * explosion size.
     */
    private static final Map<WeaponSize, Float> RADIUS = new HashMap<>();
    /**
     * Base damage threshold by size; it also scales the decay rate in advance.
     */
    private static final Map<WeaponSize, Float> HP = new HashMap<>();
    /**
     * Threshold multiplier by weapon type; a medium energy mount needs more than 1.5 × 1.5 = 2.25
     * damage.
     */
    private static final Map<WeaponType, Float> HP_MULTI = new HashMap<>();

    static {
        RADIUS.put(WeaponSize.SMALL, 8f);
        RADIUS.put(WeaponSize.MEDIUM, 14f);
        RADIUS.put(WeaponSize.LARGE, 20f);

        HP.put(WeaponSize.SMALL, 1f);
        HP.put(WeaponSize.MEDIUM, 1.5f);
        HP.put(WeaponSize.LARGE, 2f);

        HP_MULTI.put(WeaponType.BALLISTIC, 1f);
        HP_MULTI.put(WeaponType.BUILT_IN, 2f);
        HP_MULTI.put(WeaponType.COMPOSITE, 0.75f);
        HP_MULTI.put(WeaponType.ENERGY, 1.5f);
        HP_MULTI.put(WeaponType.HYBRID, 1.25f);
        HP_MULTI.put(WeaponType.MISSILE, 0.5f);
        HP_MULTI.put(WeaponType.SYNERGY, 0.75f);
        HP_MULTI.put(WeaponType.UNIVERSAL, 1.5f);
    }

    private final ShipAPI ship;
    /**
     * Accumulated damage per mount, drained by advance.
     */
    private final Map<WeaponAPI, Float> Recorder = new HashMap<>();
    /**
     * Mounts disabled by this effect; advance takes a mount out once its record reaches zero.
     */
    private final Set<WeaponAPI> DamagedAlready = new HashSet<>();

    public CTBTargetWeaponCriticalEffect(ShipAPI ship) {
        this.ship = ship;
    }

    /**
     * Reuses the listener already on the ship, so every caller adds to the same records.
     */
    public static CTBTargetWeaponCriticalEffect getInstance(ShipAPI ship) {
        if (ship.hasListenerOfClass(CTBTargetWeaponCriticalEffect.class))
            return ship.getListeners(CTBTargetWeaponCriticalEffect.class).get(0);
        else {
            CTBTargetWeaponCriticalEffect listener = new CTBTargetWeaponCriticalEffect(ship);
            ship.addListener(listener);
            return listener;
        }
    }

    @Override
    public void advance(float amount) {
        // Removal does not return, so the decay below still runs this frame.
        if (!ship.isAlive()) ship.getListenerManager().removeListener(this);

        // put on an existing key only replaces the value, so updating while walking keySet is
        // allowed.
        for (WeaponAPI weapon : Recorder.keySet()) {
            float d = Recorder.get(weapon);
            if (d > 0f) {
                // Drains 0.05 × size threshold per second from every positive record, whether or
                // not it crossed the threshold; a large mount recorded at 2.5 clears after 25
                // seconds.
                d -= amount * 0.05f * HP.get(weapon.getSize());
                if (d <= 0f) {
                    d = 0f;
                    DamagedAlready.remove(weapon);
                }
                Recorder.put(weapon, d);
            }
        }
    }

    public void applyDamage(float damage, Vector2f loc, ShipAPI damageSource) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;
            if (DamagedAlready.contains(weapon)) continue;

            // Mounts whose size or type is missing from the tables are skipped, which keeps the
            // unboxing below from meeting null.
            if (!HP.containsKey(weapon.getSize())) continue;

            if (!HP_MULTI.containsKey(weapon.getType())) continue;

            float rd = RADIUS.get(weapon.getSize());
            // Distance test done squared: a medium mount with radius 14 ignores a hit 15 units
            // away.
            if (CjyToolClass.getDistanceSquared(loc, weapon.getLocation()) > rd * rd) continue;

            float dmg = 0.0f;
            if (Recorder.containsKey(weapon)) dmg = Recorder.get(weapon);

            dmg += damage;

            // A small ballistic mount needs more than 1 × 1 = 1 accumulated damage, a large
            // built-in more than 2 × 2 = 4.
            float hp = HP.get(weapon.getSize()) * HP_MULTI.get(weapon.getType());

            boolean explode = false;
            boolean ammoLost = false;

            // Crossing the threshold records the accumulated damage at once; the mount ignores hits
            // until the record decays to zero, and later hits start again from zero.
            if (dmg > hp) {
                Recorder.put(weapon, dmg);

                // The mount is disabled and marked, so further hits pass it by.
                weapon.disable();
                DamagedAlready.add(weapon);

                // Damage figure appended to the floating text.
                String dmgStr = "";

                // Erosion ammo path: the id must be in CTBUseErosionAmmo.weapons, and the ship
                // must carry CTBUseErosionAmmo or CTBIgnoreErosionAmmo or be a station module.
                if (erosionExp(weapon)) {
                    // Blast count per round: 4 normally, 2 for the fighter torpedo launcher, 1 for
                    // the radar-guided missiles.
                    int usenum = 4;

                    if (weapon.getId().contains("ctb_torpedolauncher_fighter")) usenum = 2;

                    if (weapon.getId().contains("ctb_rgmissile") || weapon.getId().contains("ctb_rgm_pod")) usenum = 1;

                    int burst = weapon.getSpec().getBurstSize();
                    // A limited-ammo weapon holding less than one burst is skipped from here on,
                    // disabled and recorded but with no ammo lost.
                    if (weapon.getMaxAmmo() != Integer.MAX_VALUE) {
                        if (weapon.getAmmo() < burst) continue;
                        // Rounds lost are the larger of one burst and a random share of up to half
                        // the ammo, truncated: 40 rounds, burst 2 and a roll of 0.3 give 40 × 0.15
                        // = 6 lost, 34 left.
                        burst = (int) Math.max(burst, weapon.getAmmo() * (0.5 * Math.random()));
                        weapon.setAmmo(weapon.getAmmo() - burst);
                        ammoLost = true;
                    }

                    // With unlimited ammo the spec burst size is used as is; 4 per round and 6
                    // rounds lost give 24.
                    usenum *= burst;

                    if (!ship.getVariant().hasHullMod("CTBIgnoreErosionAmmo")) {
                        CTBUseErosionAmmo effect = (CTBUseErosionAmmo) Global.getSettings().getHullModSpec("CTBUseErosionAmmo").getEffect();

                        // Unless the ship has CTBIgnoreErosionAmmo, the count is replaced by what
                        // getRecordedAmmoV2 returns for this ship.
                        usenum = effect.getRecordedAmmoV2(ship, usenum);
                    }

                    // A blast needs a positive count and a roll under
                    // CTBModPlugin.WeaponExplodeChance; the count is passed to SpawnExp.
                    if (usenum > 0 && Math.random() < CTBModPlugin.WeaponExplodeChance) {
                        explode = true;
                        dmgStr = usenum + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_ErosionAmmo", false);

                        CTBUseErosionAmmo.SpawnExp(Global.getCombatEngine(), ship, weapon.getLocation(), usenum, 1f, false);
                    }
                } else if (weapon.isBeam() || weapon.isBurstBeam()) {
                    // Beam EMP is a tenth of the weapon's 30-second damage: 3000 gives 300 EMP,
                    // then 2 arcs of 15 energy damage each, or 5 arcs of 60 on the explosion roll.
                    float emp = weapon.getDerivedStats().getDamageOver30Sec() * 0.1f;
                    dmgStr = emp + "";

                    float d = emp * 0.05f;
                    int num = 2;

                    if (Math.random() < CTBModPlugin.WeaponExplodeChance) {
                        explode = true;
                        d = emp * 0.2f;
                        num = 5;
                    }

                    for (int i = 0; i < num; i++) {
                        // Arcs run from the mount into the ship itself, credited to damageSource,
                        // with a range of a quarter of the ship's collision radius.
                        Global.getCombatEngine().spawnEmpArc(
                                damageSource,
                                weapon.getLocation(),
                                ship,
                                ship,
                                DamageType.ENERGY,
                                d,
                                emp,
                                ship.getCollisionRadius() * 0.25f,
                                "system_emp_emitter_impact",
                                2f,
                                weapon.getSpec().getGlowColor(),
                                Color.WHITE);
                    }
                } else {
                    // Ammo is lost here by the same rule as on the erosion path, and the resulting
                    // round count scales the side effect.
                    int burst = weapon.getSpec().getBurstSize();

                    if (weapon.getMaxAmmo() != Integer.MAX_VALUE) {
                        if (weapon.getAmmo() < burst) continue;
                        burst = (int) Math.max(burst, weapon.getAmmo() * (0.5 * Math.random()));
                        weapon.setAmmo(weapon.getAmmo() - burst);
                        ammoLost = true;
                    }

                    if (weapon.getType() == WeaponType.ENERGY) {
                        // EMP equals per-shot damage times rounds: 100 per shot with 6 rounds
                        // gives 600 EMP and arcs of 30, or 120 on the explosion roll.
                        float emp = weapon.getDerivedStats().getDamagePerShot() * burst;
                        dmgStr = emp + "";

                        float d = emp * 0.05f;
                        int num = 2;

                        if (Math.random() < CTBModPlugin.WeaponExplodeChance) {
                            explode = true;
                            d = emp * 0.2f;
                            num = 5;
                        }

                        for (int i = 0; i < num; i++) {
                            Global.getCombatEngine().spawnEmpArc(
                                    damageSource,
                                    weapon.getLocation(),
                                    ship,
                                    ship,
                                    DamageType.ENERGY,
                                    d,
                                    emp,
                                    ship.getCollisionRadius() * 0.25f,
                                    "system_emp_emitter_impact",
                                    2f,
                                    weapon.getSpec().getGlowColor(),
                                    Color.WHITE);
                        }
                    } else {
                        // Missile, synergy and composite mounts hit 1.5 times as hard: 200 per
                        // shot × 3 rounds = 600, raised to 900.
                        float d = weapon.getDerivedStats().getDamagePerShot() * burst;
                        if (weapon.getType() == WeaponType.MISSILE || weapon.getType() == WeaponType.SYNERGY || weapon.getType() == WeaponType.COMPOSITE)
                            d *= 1.5f;

                        Color pColor = new Color(255, 162, 115, 255);
                        Color eColor = new Color(255, 211, 115, 255);
                        // Hybrid mounts reaching this branch use blue tones instead of orange.
                        if (weapon.getType() == WeaponType.ENERGY || weapon.getType() == WeaponType.HYBRID) {
                            pColor = new Color(87, 224, 255, 255);
                            eColor = new Color(215, 248, 255, 255);
                        }

                        if (Math.random() < CTBModPlugin.WeaponExplodeChance) {
                            explode = true;
                            dmgStr = d + "";

                            float raidus = RADIUS.get(weapon.getSize());

                            // Blast radius is twice the table radius with the table radius as
                            // core, dealing d at the core down to half at the edge; the
                            // friendly-fire collision class lets it strike the ship itself.
                            DamagingExplosionSpec spec = new DamagingExplosionSpec(
                                    0.2f,
                                    raidus * 2f,
                                    raidus,
                                    d,
                                    d * 0.5f,
                                    CollisionClass.PROJECTILE_FF,
                                    CollisionClass.PROJECTILE_FF,
                                    1f,
                                    3f,
                                    0.5f,
                                    10,
                                    pColor,
                                    eColor);

                            Global.getCombatEngine().spawnDamagingExplosion(spec, damageSource, weapon.getLocation());
                        }
                    }
                }
                // The numeric suffix is shown only in dev mode.
                if (!Global.getSettings().isDevMode()) dmgStr = "";

                // Explosions get floating text and a combat log message naming the ship; otherwise
                // one of two other floating texts is shown, chosen by whether ammo was lost.
                if (explode) {
                    Global.getCombatEngine().addFloatingText(weapon.getLocation(), CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBTargetWeaponCriticalEffect_01", false) + dmgStr, 40f, Misc.getNegativeHighlightColor(), ship, 1f, 1f);
                    Global.getCombatEngine().getCombatUI().addMessage(
                            1,
                            ship,
                            getShipNameColor(ship),
                            ship.getName() + " (" + ship.getHullSpec().getHullName() + ")",
                            Misc.getTextColor(),
                            weapon.getDisplayName() + " " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBTargetWeaponCriticalEffect_01", false)
                    );
                } else if (ammoLost)
                    Global.getCombatEngine().addFloatingText(weapon.getLocation(), CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBTargetWeaponCriticalEffect_02", false), 40f, Misc.getNegativeHighlightColor(), ship, 1f, 1f);
                else {
                    Global.getCombatEngine().addFloatingText(weapon.getLocation(), CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBTargetWeaponCriticalEffect_03", false), 40f, Misc.getNegativeHighlightColor(), ship, 1f, 1f);
                }
            } else if (Global.getSettings().isDevMode()) {
                // Below the threshold, dev mode shows the running total.
                Global.getCombatEngine().addFloatingText(weapon.getLocation(), CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBTargetWeaponCriticalEffect_04", false) + dmg, 40f, Misc.getNegativeHighlightColor(), ship, 1f, 1f);
            }
            // Keeps totals that stay under the threshold between hits; the continue in an ammo
            // branch skips this line and the messages, leaving the record made on crossing.
            Recorder.put(weapon, dmg);
        }
    }

    /**
     * Log colour for the ship name: allies get the highlight colour, owner 1 on the ship or its
     * fleet member gets the enemy colour, and anything else gets the friend colour.
     */
    protected Color getShipNameColor(ShipAPI ship) {
        if (ship.isAlly()) {
            return Misc.getHighlightColor();
        }
        if (ship.getOwner() == 1 || ship.getFleetMember().getOwner() == 1) {
            return Global.getSettings().getColor("textEnemyColor");
        }
        return Global.getSettings().getColor("textFriendColor");
    }

    private boolean erosionExp(WeaponAPI weapon) {
        if (CTBUseErosionAmmo.weapons.containsKey(weapon.getId())) {
            return ship.getVariant().hasHullMod("CTBUseErosionAmmo") || ship.isStationModule() || ship.getVariant().hasHullMod("CTBIgnoreErosionAmmo");
        }

        return false;
    }
}
