/*
 * Swaps out, tags or adds recoil to projectiles as a weapon fires, choosing the action from the
 * fired projectile's spec id. onFire hands each id to a handler. Most handlers spawn a real
 * projectile in place of a placeholder and then remove the placeholder: cannon shells picked from
 * the target's shield and armor, rotating chain-gun and autocannon belts, normal or erosion
 * torpedoes, and scrap volleys. State that must last between shots lives in the firing ship's
 * custom data, keyed by weapon slot id, or in CjyToolClass's shared custom data. Shells that need
 * armor-penetration handling carry a tempAPData under "CTBAPData", and addAPOnhitV2 makes sure the
 * firing ship has one CTBAPOnhitV2 listener.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.hullmods.CTBUseErosionAmmo;
import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;
import data.scripts.ships.CTBMutableStats;
import data.scripts.weapons.ai.CTBErosionBallAI;
import data.scripts.weapons.listeners.CTBWeaponAmmoSelectListener;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.CollectionUtils;
import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * On-fire hook with no instance fields; anything that must survive between shots is kept in ship
 * custom data or in CjyToolClass.getCustomData.
 */
public class CTBCommonAmmoOnFire implements OnFireEffectPlugin {

    /**
     * The first group of ids is matched with contains, so any spec id embedding those substrings
     * takes that branch; the later ids are matched with equals. The first matching branch wins,
     * and an id that matches nothing leaves the projectile untouched.
     */
    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // Every branch is chosen from the spec id, so nothing happens without a projectile or an
        // id.
        if (projectile == null) {
            return;
        }
        String projectileID = projectile.getProjectileSpecId();
        if (projectileID == null) {
            return;
        }
        // 巨炮的后座力
        if (projectileID.contains("ctb_junkomegabomb_proj")) {
            // Heavy recoil for the big shell; the spawner variant goes to SpawnJunks instead,
            // which applies its own recoil scaled by how much scrap was fired.
            applyRecoilForce(engine, projectile, 0.5f);
        } else if (projectileID.contains("ctb_junkomegabomb_spawner")) {
            SpawnJunks(engine, projectile);
        } else if (projectileID.contains("ctb_eros_cannon_proj")) {
            //末日倾丸炮
            eroCannonAction(projectile.getSource(), engine, projectile);
        } else if (projectileID.contains("ctb_torp_start") || projectileID.contains("ctb_lgm_start") || projectileID.contains("ctb_rgm_start")) {
            // Torpedo, light-missile and heavy-missile starters share one handler, which picks the
            // normal or the erosion payload.
            SpawnEroTropedo(projectile.getSource(), engine, projectile);
        } else if (projectileID.contains("ctb_dummy_ammo")) {
            // Placeholder cannon shot: a small recoil, then SelectCannonAmmoV2 spawns the real
            // shell and removes this one.
            applyRecoilForce(engine, projectile, 0.05f);
            SelectCannonAmmoV2(projectile.getSource(), engine, projectile);
        } // 连装炮跟机炮
        else if (projectileID.equals("ctb_chain_ammo")) {
            // location is reassigned inside the loop, so each step's forward offset adds onto the
            // previous one.
            Vector2f location = projectile.getLocation();
            Vector2f vel = projectile.getVelocity();
            Vector2f shipVel = projectile.getSource().getVelocity();
            // Velocity relative to the firing ship, so how far the four shells are spread along
            // the firing line does not depend on the ship's own speed.
            vel = new Vector2f(vel.x - shipVel.x, vel.y - shipVel.y);
            // Four sub-shots at progress 0, 0.25, 0.5 and 0.75, giving cumulative offsets of 0,
            // 0.25, 0.75 and 1.5 cooldowns of relative travel. For example, with a 0.2 s cooldown
            // and a relative speed of 1000, the shells sit 0, 50, 150 and 300 units ahead.
            for (float progress = 0; progress < 1; progress += 0.25f) {
                float half = projectile.getWeapon().getCooldown() * progress;
                location = new Vector2f(vel.x * half + location.x, vel.y * half + location.y);
                // Each sub-shot gets its own random deviation of up to half the weapon's current
                // spread either side of the placeholder's facing.
                float facing = projectile.getFacing() + weapon.getCurrSpread() * ((float) Math.random() - 0.5f);
                SelectChainAmmo(projectile.getSource(), engine, projectile, location, facing, 1);
            }
            // SelectChainAmmo does not remove the source projectile, so the placeholder is removed
            // here once all four shells exist.
            engine.removeEntity(projectile);
        } else if (projectileID.equals("ctb_ac_start")) {
            SelectACAmmo(projectile.getSource(), engine, projectile, projectile.getLocation(), projectile.getFacing(), 1);
            engine.removeEntity(projectile);
        } // 新卡赛尔导弹
        else if (projectileID.equals("ctb_irgm_proj")) {
            // This missile keeps flying unchanged; it is only tagged with "CTBHydraOnhit", and its
            // source ship gets the shared on-hit listener.
            projectile.setCustomData("CTBHydraOnhit", true);
            addAPOnhitV2(projectile.getSource());
        }// 新导弹注册处
        else if (projectileID.equals("new missile id")){
        }
    }

    /**
     * Shows the muzzle flash defined by the ctb_stationgun_AP weapon spec at the projectile's
     * current position and facing, credited to the projectile's source ship.
     */
    private void spawnSpecialMuzzleEffect(CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        Vector2f loc = projectile.getLocation();
        float facing = projectile.getFacing();
        engine.spawnMuzzleFlashOrSmoke(projectile.getSource(), loc, Global.getSettings().getWeaponSpec("ctb_stationgun_AP"), facing);
    }

    /**
     * 永久后座力
     */
    private void applyRecoilForce(CombatEngineAPI engine, DamagingProjectileAPI projectile, float force) {
        // Delegates to CjyToolClass.ForceRotate with the projectile and its source ship. Callers
        // in this file pass 0.5 for the big shell and 0.05 for the cannon placeholder.
        CjyToolClass.ForceRotate(projectile, projectile.getSource(), force, 10);
    }

    /**
     * The first shot from a given ship and slot spawns an erosion ball missile and stores its AI.
     * Later shots, while that entry exists, level up the stored ball instead of spawning a new
     * one. The placeholder is removed on both paths.
     */
    public static void eroCannonAction(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        // Ammo is drawn only on ships with the CTBUseErosionAmmo hull mod or on station modules,
        // and never when no faction id can be found for the ship.
        boolean hasHullmod = ship.getVariant().getHullMods().contains("CTBUseErosionAmmo");
        if (!hasHullmod) {
            hasHullmod = ship.isStationModule();
        }
        String factionID = CjyToolClass.getFactionIDFromShip(engine, ship);
        if (factionID == null) {
            hasHullmod = false;
        }
        // The key joins the ship id and the slot id, so each cannon slot on each ship owns at most
        // one ball entry in CjyToolClass's shared custom data.
        String ballID = ship.getId() + projectile.getWeapon().getSlot().getId() + "CannonBall";
        if (CjyToolClass.getCustomData().containsKey(ballID)) {
            CTBErosionBallAI ai = (CTBErosionBallAI) CjyToolClass.getCustomData().get(ballID);
            // Candidate arc origins are the hull's system slots whose id contains "CHARGE", plus
            // this weapon's own slot; one is picked at random.
            WeightedRandomPicker<WeaponSlotAPI> slots = new WeightedRandomPicker<>();
            for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
                if (slot != null) {
                    if (slot.isSystemSlot()) {
                        if (slot.getId().contains("CHARGE")) {
                            slots.add(slot);
                        }
                    }
                }
            }
            // 随机选一个系统充能槽或本武器槽作为电弧起点
            slots.add(projectile.getWeapon().getSlot());
            WeaponSlotAPI slot = slots.pick();
            if (slot != null) {
                // The arc is visual only. It runs from the chosen slot, converted from its
                // hull-relative offset to a world position, to the projectile's position.
                engine.spawnEmpArcVisual(CjyToolClass.OffSetToLocation(ship, slot.getLocation()), projectile.getSource(), projectile.getLocation(), projectile, 3, Color.red, Color.white);
                Global.getSoundPlayer().playSound("tachyon_lance_emp_impact", 1, 1, projectile.getLocation(), projectile.getVelocity());
            }
            if (hasHullmod) {
                // With an item available: one erosion ammo item is consumed, 1000 flux is vented
                // and the ball gains 5 levels. Without one: the ball gains 2 levels and the ship
                // takes 200 hard flux. Ships outside the ammo rule get the 2-level upgrade at no
                // flux cost.
                if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", 1, ship.getId(), factionID, CjyToolClass.getCargo(engine, ship), ship)) {
                    ship.getFluxTracker().decreaseFlux(1000);
                    //升级
                    ai.levelupBall(engine, 5);
                } else {
                    ai.levelupBall(engine, 2);
                    ship.getFluxTracker().increaseFlux(200, true);
                }
            } else {
                ai.levelupBall(engine, 2);
            }
        } else {
            // First shot. With the ammo rule, one item is consumed if available and 1200 flux is
            // vented; with no item, flux is unchanged. Without the rule, 1200 flux is removed and
            // then 1200 is added back as hard flux.
            if (hasHullmod) {
                if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", 1, ship.getId(), factionID, CjyToolClass.getCargo(engine, ship), ship)) {
                    ship.getFluxTracker().decreaseFlux(1200);
                }
            } else {
                ship.getFluxTracker().decreaseFlux(1200);
                ship.getFluxTracker().increaseFlux(1200, true);
            }
            Vector2f loc = projectile.getLocation();
            //生成侵蚀弹
            MissileAPI msl = ((MissileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), "ctb_erosion_effect", loc, projectile.getFacing(), projectile.getSource().getVelocity()));
            CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);
            Global.getSoundPlayer().playSound("mine_explosion", 1, 2, loc, msl.getVelocity());
            Vector2f offset = CjyToolClass.LocationToOffSet(ship, projectile.getLocation());
            ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, offset, 1);
            ai.initCannonBall();
            msl.setMissileAI(ai);
            // Storing the AI under ballID is what sends the next shots from this slot into the
            // level-up branch.
            CjyToolClass.getCustomData().put(ballID, ai);
            // The cannon's remaining cooldown is set to 0.5 seconds right after the ball appears.
            projectile.getWeapon().setRemainingCooldownTo(0.5f);
        }
        engine.removeEntity(projectile);
    }

    /**
     * Picks a normal or an erosion payload for torpedo and guided-missile starters and spawns it
     * with the placeholder's position, facing and velocity. It then removes the placeholder.
     */
    private void SpawnEroTropedo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        boolean hashullmod = false;
        boolean hashullmod2 = false;
        boolean normal = true;
        // Each shot costs 4 erosion ammo items by default; the per-weapon value in
        // CTBUseErosionAmmo.weapons replaces this when the weapon id is listed there.
        int usenum = 4;
        String factionID = CjyToolClass.getFactionIDFromShip(engine, ship);
        if (ship != null) {
            if (ship.getVariant().hasHullMod("CTBUseErosionAmmo")) {
                hashullmod = true;
            }
            if (ship.getVariant().hasHullMod("CTBIgnoreErosionAmmo")) {
                hashullmod2 = true;
            }
        }
        // A fighter keeps the erosion rule only if its carrier also has the hull mod; a fighter
        // whose wing has no source ship keeps its own setting.
        if (ship.isFighter() && hashullmod) {
            if (ship.getWing().getSourceShip() != null) {
                if (!ship.getWing().getSourceShip().getVariant().hasHullMod("CTBUseErosionAmmo")) {
                    hashullmod = false;
                }
            }
        }
        if (CTBUseErosionAmmo.weapons.containsKey(projectile.getWeapon().getId())) {
            usenum = CTBUseErosionAmmo.weapons.get(projectile.getWeapon().getId());
        }
        // The erosion payload needs CTBUseErosionAmmo. If CTBIgnoreErosionAmmo is also present it
        // costs nothing; otherwise it is used only when usenum items can be taken. If the items
        // cannot be taken, the normal payload is used.
        if (hashullmod) {
            if (!hashullmod2) {
                String itemId = "ctb_erosion_ammo";
                String shipid = "dummy";
                float multiplier = 1;
                shipid = ship.getId();
                // 生成或不生成侵蚀鱼雷的开关
                normal = !CjyToolClass.tryGetItemInCombat(engine, itemId, ((int) (usenum * multiplier)), shipid, factionID, CjyToolClass.getCargo(engine, ship), ship);
            } else {
                normal = false;
            }
        }
        String weaponid;
        float multi = 1;
        // The starter's spec id picks the variant: lgm and rgm starters map to their own missiles,
        // and anything else maps to the torpedo.
        if (normal) {
            weaponid = "ctb_torpedo";
            if (projectile.getProjectileSpecId().contains("ctb_lgm_start")) {
                weaponid = "ctb_lgmissile_normal";
            } else if (projectile.getProjectileSpecId().contains("ctb_rgm_start")) {
                weaponid = "ctb_rgmissile_normal";
            }
        } else {
            // Erosion torpedoes and erosion light missiles carry a multiplier of 0.001; the
            // erosion heavy missile keeps 1.
            multi = 0.001f;
            weaponid = "ctb_erosiontorpedo";
            if (projectile.getProjectileSpecId().contains("ctb_lgm_start")) {
                weaponid = "ctb_lgmissile_erosion";
            } else if (projectile.getProjectileSpecId().contains("ctb_rgm_start")) {
                weaponid = "ctb_rgmissile_erosion";
                multi = 1;
            }
        }
        DamagingProjectileAPI proj = ((DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weaponid, projectile.getLocation(), projectile.getFacing(), projectile.getVelocity()));
        // A multiplier other than 1 is written to "CTBEroDamage" and turns on the AP listener.
        // Otherwise, shots from the fighter torpedo launcher have their damage halved; because its
        // multiplier stays 1, this also covers the erosion heavy missile.
        if (multi != 1) {
            proj.setCustomData("CTBEroDamage", multi);
            addAPOnhitV2(ship);
        } else if (projectile.getWeapon().getId().equals("ctb_torpedolauncher_fighter")) {
            proj.getDamage().getModifier().modifyMult("CTBInit", 0.5f);
        }
        engine.removeEntity(projectile);
    }

    /**
     * Target priority: first the launcher's selected target if valid, then a valid entity near the
     * mouse, then the best-weighted enemy near the projectile. The result may be null.
     */
    private CombatEntityAPI getCannonTarget(ShipAPI launchingShip, DamagingProjectileAPI projectile) {
        CombatEntityAPI target = getShipTarget(launchingShip);
        // Use the mouse target if no ship target is set
        if (target == null) {
            target = getMouseTarget(launchingShip);
        }
        // Fall back to the closest valid target in range
        if (target == null) {
            target = findBestTarget(projectile);
        }

        return target;
    }

    /**
     * Finds the closest target within range. Fighters and drones are weighted as farther away,
     * invalid targets even more so.
     *
     * @param projectile The currently travelling projectile.
     *
     * @return The closest ship after weighting, or null if none is close enough.
     */
    protected CombatEntityAPI findBestTarget(DamagingProjectileAPI projectile) {
        // The starting threshold is range plus twice the projectile speed, so nothing beyond that
        // weighted distance is picked; range 1000 and speed 800 give 2600. Fighters and drones add
        // half the range, and invalid targets add the full range instead (not on top). With range
        // 1000, a valid fighter at 700 scores 1200 and beats an invalid ship at 500, which scores
        // 1500.
        ShipAPI closest = null;
        float range = projectile.getWeapon().getRange();
        float closestDistance = range + (projectile.getWeapon().getProjectileSpeed() * 2f);
        List<ShipAPI> ships = CjyToolClass.getNearbyEnemies(projectile, range, null, false);
        for (ShipAPI tmp : ships) {
            float mod = 0f;
            if (tmp.isFighter() || tmp.isDrone()) {
                mod = range / 2f;
            }
            if (!isTargetValid(tmp, projectile.getOwner())) {
                mod = range;
            }
            float distance = CjyToolClass.getDistance(tmp, projectile.getLocation(), true);
            distance += mod;
            if (distance < closestDistance) {
                closest = tmp;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Gets the target at the launching ship's mouse position. <BR>
     * Unlike a ship-only lookup, this can also select missiles and fighters.
     *
     * @param launchingShip Selected ship, usually the playership.
     *
     * @return The closest valid target near the mouse, or null.
     */
    protected CombatEntityAPI getMouseTarget(ShipAPI launchingShip) {
        // The list comes sorted by distance from the mouse, so the first valid entry is the
        // nearest valid entity.
        List<CombatEntityAPI> targets = getSortedDirectTargets(launchingShip);
        for (CombatEntityAPI tmp : targets) {
            if (isTargetValid(tmp, launchingShip.getOwner())) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Returns a List containing the targets closest to the mouse, sorted by distance to it. <BR>
     * This is used by getMouseTarget to find the target that is closest to where the player wants to attack.<BR>
     * <BR>
     * Notice that it filters for 100 Range around the mouse position, this means there might be some cases where no target is returned if the player clicks on the far edge of the range.
     */
    public static List<CombatEntityAPI> getSortedDirectTargets(ShipAPI launchingShip) {
        // Searches within 100 units of the mouse point, and sorts only when something was found.
        List<CombatEntityAPI> directTargets = CjyToolClass.getNearbyEnemiesAndMissiles(launchingShip, 100f, launchingShip.getMouseTarget(), true);
        if (!directTargets.isEmpty()) {
            Collections.sort(directTargets, new CollectionUtils.SortEntitiesByDistance(launchingShip.getMouseTarget()));
        }
        return directTargets;
    }

    /**
     * If target is valid returns the launchingShips target.
     */
    protected CombatEntityAPI getShipTarget(ShipAPI launchingShip) {
        // Returns the selected ship target only if it passes isTargetValid against the launcher's
        // owner.
        if (isTargetValid(launchingShip.getShipTarget(), launchingShip.getOwner())) {
            return launchingShip.getShipTarget();
        }
        return null;
    }

    /**
     * Rejects null targets, targets on the same side and entities not in play. Ships must also be
     * alive and not phased; anything else must have a collision class other than NONE.
     */
    protected boolean isTargetValid(CombatEntityAPI target, int owner) {
        if (target == null || owner == target.getOwner() || !Global.getCombatEngine().isEntityInPlay(target)) {
            return false;
        }

        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            if (ship.isPhased() || !ship.isAlive()) {
                return false;
            }
        } else if (target.getCollisionClass() == CollisionClass.NONE) {
            return false;
        }

        return true;
    }

    /**
     * Hull-size offsets added only to the lower roll bound when the cannon can penetrate. Smaller
     * hulls get a lower bound, which lets their rolls reach the HE band below 2.
     */
    private static final Map<ShipAPI.HullSize, Float> Op_data = new HashMap<>();
    /**
     * UseChain maps chain weapon ids to the belt they cycle through. Each belt maps positions 1 to
     * n to projectile spec ids and is read in ascending order until the next position is missing.
     */
    private static final Map<String, Map<Integer, String>> UseChain;
    private static final Map<Integer, String> Chain1;
    private static final Map<Integer, String> Chain2;
    private static final Map<Integer, String> Chain3;
    private static final Map<Integer, String> Chain4;
    /**
     * ACMap_Standard gives the next ammo in a Sabot, HE, Fragment loop. ACMap_AS alternates Sabot
     * and HE and has no Fragment entry.
     */
    private static final Map<String, String> ACMap_Standard;
    private static final Map<String, String> ACMap_AS;

    static {
        Op_data.put(ShipAPI.HullSize.FIGHTER, -0.6f);
        Op_data.put(ShipAPI.HullSize.FRIGATE, -0.4f);
        Op_data.put(ShipAPI.HullSize.DESTROYER, -0.2f);
        Op_data.put(ShipAPI.HullSize.CRUISER, 0.0f);
        Op_data.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.0f);
        UseChain = new HashMap<>();
        Chain1 = new HashMap<>();
        Chain2 = new HashMap<>();
        Chain3 = new HashMap<>();
        Chain4 = new HashMap<>();
        ACMap_Standard = new HashMap<>();
        ACMap_AS = new HashMap<>();
        // The three machine-gun ids share Chain1. The single and dual autocannons use Chain2 and
        // Chain4, which hold the same four-step Sabot, HE, Sabot, Fragment belt.
        UseChain.put("ctb_chain_mg", CTBCommonAmmoOnFire.Chain1);
        UseChain.put("ctb_chain_dualmg", CTBCommonAmmoOnFire.Chain1);
        UseChain.put("ctb_chain_dualmg_msl", CTBCommonAmmoOnFire.Chain1);
        UseChain.put("ctb_chain_ac", CTBCommonAmmoOnFire.Chain2);
        UseChain.put("ctb_chain_ac_fighter", CTBCommonAmmoOnFire.Chain2);
        UseChain.put("ctb_chain_dualac", CTBCommonAmmoOnFire.Chain4);
        UseChain.put("ctb_chain_dualac_msl", CTBCommonAmmoOnFire.Chain4);
        Chain1.put(1, "ctb_chain_mg_Sabot");
        Chain1.put(2, "ctb_chain_mg_Fragment");
        Chain1.put(3, "ctb_chain_mg_HE");
        Chain1.put(4, "ctb_chain_mg_Fragment");
        Chain3.put(1, "ctb_chain_mg_Sabot");
        Chain3.put(2, "ctb_chain_mg_Sabot");
        Chain3.put(3, "ctb_chain_mg_Fragment");
        Chain3.put(4, "ctb_chain_mg_Fragment");
        Chain3.put(5, "ctb_chain_mg_HE");
        Chain3.put(6, "ctb_chain_mg_HE");
        Chain3.put(7, "ctb_chain_mg_Fragment");
        Chain3.put(8, "ctb_chain_mg_Fragment");
        Chain2.put(1, "ctb_chain_ac_Sabot");
        Chain2.put(2, "ctb_chain_ac_HE");
        Chain2.put(3, "ctb_chain_ac_Sabot");
        Chain2.put(4, "ctb_chain_ac_Fragment");
        Chain4.put(1, "ctb_chain_ac_Sabot");
        Chain4.put(2, "ctb_chain_ac_HE");
        Chain4.put(3, "ctb_chain_ac_Sabot");
        Chain4.put(4, "ctb_chain_ac_Fragment");
        ACMap_Standard.put("ctb_chain_ac_Sabot", "ctb_chain_ac_HE");
        ACMap_Standard.put("ctb_chain_ac_HE", "ctb_chain_ac_Fragment");
        ACMap_Standard.put("ctb_chain_ac_Fragment", "ctb_chain_ac_Sabot");
        ACMap_AS.put("ctb_chain_ac_Sabot", "ctb_chain_ac_HE");
        ACMap_AS.put("ctb_chain_ac_HE", "ctb_chain_ac_Sabot");
    }

    /**
     * Per-shot armor-penetration settings attached to AP shells. Penetration, ricochet angle and
     * fuse are adjusted by the firing ship's CTBMutableStats; the other values come straight from
     * CTBWeaponDataPlugin data. Every construction in this file passes 10 for damagePene. The
     * sound and damage2 effect fields are final, and hitedTarget starts as null.
     */
    public static class tempAPData {

        public float penetration;
        public float ricochet_angle;
        public float fuse;
        public float damagePene;
        public CombatEntityAPI hitedTarget = null;
        public DamageType damage2Type;
        public float HPDamageMult;
        public float damage2Mult;
        public float critical;
        public String ricochet_weapon;
        public float normalization;
        public int particleNum;
        public final String peneSound;
        public final String unPeneSound;
        public final String ricSound;
        public final boolean damage2Exp;
        public final Color damage2Color;
        public final float damage2Size;
        public final String damage2Sound;

        /**
         * Parameter names differ from field names: pene fills penetration, ric fills
         * ricochet_angle, hpDamage fills HPDamageMult and damage2 fills damage2Mult.
         */
        public tempAPData(float pene, float ric, float fuse, float damagePene, float hpDamage, float damage2, DamageType damage2Type, float critical, String ricochet_weapon, float normalization, int particleNum, String peneSound, String unPeneSound, String ricSound, boolean damage2Exp, Color damage2Color, float damage2Size, String damage2Sound) {
            this.penetration = pene;
            this.ricochet_angle = ric;
            this.fuse = fuse;
            this.damagePene = damagePene;
            this.HPDamageMult = hpDamage;
            this.damage2Mult = damage2;
            this.damage2Type = damage2Type;
            this.critical = critical;
            this.ricochet_weapon = ricochet_weapon;
            this.normalization = normalization;
            this.particleNum = particleNum;
            this.peneSound = peneSound;
            this.unPeneSound = unPeneSound;
            this.ricSound = ricSound;
            this.damage2Exp = damage2Exp;
            this.damage2Color = damage2Color;
            this.damage2Size = damage2Size;
            this.damage2Sound = damage2Sound;
        }
    }

    /**
     * Picks AP, HE or AAHE for a cannon placeholder, spawns the chosen shell and removes the
     * placeholder. For ctb_cannon_MT on a module, the parent station stands in as the ship for
     * targeting, stats, per-slot state and spawning.
     */
    private void SelectCannonAmmoV2(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        if (projectile.getWeapon().getId().equals("ctb_cannon_MT")) {
            if (ship.getParentStation() != null) {
                ship = ship.getParentStation();
            }
        }
        WeaponAPI weapon = projectile.getWeapon();
        float range = weapon.getRange();
        //武器射程
        float aimtime = 999.0f;
        ShipAPI target_ = null;
        CombatEntityAPI target = getCannonTarget(ship, projectile);
        // Rolls map to suffixes further down: [0,1) is AAHE, [1,2) is HE, [2,4) is AP, and 4 or
        // more is HE. Without a ship target, the default 3.1 to 4.0 roll gives AP for any value
        // below 4; missile targets get 0.1 to 0.9, which is AAHE.
        float minRoll = 3.1f; //最小随机数
        float maxRoll = 4.0f;
        if (target instanceof ShipAPI) {
            target_ = (ShipAPI) target;
        }
        if (target instanceof MissileAPI) {
            minRoll = 0.1f; //对导弹应该使用AA
            maxRoll = 0.9f;
        }
        // Weapon data is looked up by the placeholder weapon's id and feeds both apData and the
        // burst size used by updateNextAmmo.
        CTBWeaponDataPlugin.CTBWeaponData data1 = CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon.getId());
        tempAPData apData = new tempAPData(
                CTBMutableStats.getCTBMutableStats(ship).getPenetration(data1.penetration), CTBMutableStats.getCTBMutableStats(ship).getRicochetAngle(data1.ricochet_angle),
                CTBMutableStats.getCTBMutableStats(ship).getFuseDelay(data1.fuse), 10f,
                data1.hp_damage, data1.damage2, data1.damage2_type, data1.critical, data1.ricochet_weapon, data1.normalization, data1.particle_num,
                data1.penetratedSound, data1.unpenetratedSound, data1.ricochetSound, data1.damage2Exp, data1.damage2Color, data1.damage2Size, data1.damage2Sound);
        String WeaponID = projectile.getWeapon().getId();
        String weapon_name = null;
        String suffix = null;
        // When the ship's ammo-select listener returns a type for this weapon, that type replaces
        // the automatic choice completely.
        CTBWeaponAmmoSelectListener listener = CTBWeaponAmmoSelectListener.getInstance(projectile.getSource(), false);
        if (listener != null) {
            String s = listener.getType(projectile.getWeapon());
            if (s != null) {
                suffix = s;
            }
        }
        if (suffix == null) {
            // The armor logic runs only for ship targets within range plus 200 units; otherwise
            // the default roll or the missile roll stands.
            if (target_ != null && CjyToolClass.getDistance(projectile, target_, false) < range + 200f) {
                // The armor estimate is the mean of the hull's max cell armor and the armor of the
                // cell where a line from the projectile to the target's center meets the hull.
                // Phased targets use the max cell alone, and ships with CTBShieldModuleMod count
                // as 0 armor.
                float target_armor = target_.getArmorGrid().getMaxArmorInCell();
                if (target_.getVariant().hasHullMod("CTBShieldModuleMod")) {
                    target_armor = 0f;
                } else {
                    Vector2f pt = target_.isPhased() ? null : CollisionUtils.getCollisionPoint(projectile.getLocation(), target_.getLocation(), target_);
                    if (pt != null) {
                        if (target_.getArmorGrid().getCellAtLocation(pt) != null) {
                            int[] armorG = target_.getArmorGrid().getCellAtLocation(pt);
                            float armorValue = target_.getArmorGrid().getArmorValue(armorG[0], armorG[1]);
                            target_armor = (target_armor + armorValue) / 2f;
                        }
                    }
                }
                ShipAPI.HullSize target_hull = target_.getHullSize();
                float HEChance;
                // Fighter hulls, and anything with the FIGHTER collision class, get the AAHE band.
                if (target_hull == ShipAPI.HullSize.FIGHTER || target_.getCollisionClass() == CollisionClass.FIGHTER) { //菜就多吃AA
                    minRoll = 0.1f;
                    maxRoll = 0.9f;
                } else {
                    // A shield facing the projectile gives 3.0 to 3.8, which always maps to AP.
                    if (CjyToolClass.isTargetShieldOnAndInArc(target_, projectile.getLocation(), 0f)) {
                        minRoll = 3.0f;
                        maxRoll = 3.8f;
                    } else if (target_armor > apData.penetration) { //没中护盾
                        // Armor above penetration raises the band by eight times the relative
                        // excess. Penetration 100 against armor 110 gives 3.8 to 4.3, partly HE;
                        // against armor 150 it gives 7.0 to 7.5, all HE.
                        HEChance = 8.0f * (target_armor - apData.penetration) / apData.penetration;
                        minRoll = 3.0f + HEChance;
                        maxRoll = 3.5f + HEChance;
                    } else {
                        // Penetrable armor makes HEChance zero or negative, and the hull offset
                        // lowers only the minimum. Penetration 100 against armor 20 on a frigate
                        // gives 1.8 to 2.7, so rolls below 2 become HE; the same armor on a
                        // capital gives 2.2 to 2.7, all AP.
                        HEChance = (target_armor - apData.penetration) / apData.penetration;
                        float op = Op_data.get(target_hull);
                        minRoll = 3.0f + HEChance + op;
                        maxRoll = 3.5f + HEChance;
                    }
                }
            }
            float type = MathUtils.getRandomNumberInRange(minRoll, maxRoll);
            if (WeaponID == null) {
                engine.removeEntity(projectile);
                return;
            }
            if (type >= (3f) && type < (4f)) {
                suffix = "AP";
            } else if (type >= (2f) && type < (3f)) {
                suffix = "AP";
            } else if ((type >= (1f) && type < (2f)) || type >= 4f) {
                suffix = "HE";
            } else if (type >= (0f) && type < (1f)) {
                suffix = "AAHE";
            }
        }
        // The last two characters of the weapon id are replaced by the suffix: "ctb_cannon_MT"
        // with AP becomes "ctb_cannon_AP".
        weapon_name = WeaponID.substring(0, WeaponID.length() - 2) + suffix;
        String id = projectile.getWeapon().getSlot().getId();
        updateNextAmmo next;
        // A per-slot updateNextAmmo kept in ship custom data lets the ammo change only between
        // bursts. On the first shot it is created holding the current pick, so that pick is what
        // is fired.
        if (ship.getCustomData().containsKey("updateNextAmmo" + id)) {
            next = (updateNextAmmo) ship.getCustomData().get("updateNextAmmo" + id);
        } else {
            next = new updateNextAmmo(weapon_name, data1.burst);
            ship.setCustomData("updateNextAmmo" + id, next);
        }
        weapon_name = next.update(weapon_name);
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weapon_name, projectile.getLocation(), projectile.getFacing(), ship.getVelocity());
        // Only names ending in AP get the penetration data; AAHE ends in HE, so it gets none.
        if (weapon_name.substring(weapon_name.length() - 2).contains("AP")) {
            proj.setCustomData("CTBAPData", apData);
            addAPOnhitV2(ship);
        }
        engine.removeEntity(projectile);
    }

    /**
     * Holds the ammo id for the current burst. update returns the held id and counts the shot;
     * when the count reaches burstSize, it adopts the requested id for the next burst. With
     * burstSize 3, holding A, requests B, C, D, E return A, A, A, D: only the request made on the
     * burst's last shot takes effect.
     */
    private static class updateNextAmmo {

        private final int burstSize;
        String ammoId;
        int burst = 0;

        public updateNextAmmo(String defAmmo, int burstSize) {
            this.burstSize = burstSize;
            ammoId = defAmmo;
        }

        public String update(String nextAmmo) {
            String r = ammoId;
            burst++;
            if (burst >= burstSize) {
                burst = 0;
                ammoId = nextAmmo;
            }
            return r;
        }
    }

    /**
     * Spawns the ammo stored for this slot on the previous call and stores the newly chosen ammo
     * for the next call. On the first call, the rotation paths spawn Sabot, and the direct Sabot
     * or Fragment picks are spawned as chosen.
     */
    public void SelectACAmmo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile, Vector2f location, float facing, float damageMult) {
        String weapon_name = null;
        String id = "CTBACAmmoNext" + projectile.getWeapon().getSlot().getId();
        String last = null;
        if (ship.getCustomData().containsKey(id)) {
            last = (String) ship.getCustomData().get(id);
        }
        ShipAPI target = null;

        if (projectile.getWeapon() != null) {
            WeaponAPI weapon = projectile.getWeapon();
            // Autofire targets come first: a targeted missile forces Fragment, otherwise the
            // autofire ship target is used. The ship's selected target is used only when neither
            // gave a result.
            WeaponGroupAPI group = weapon.getShip().getWeaponGroupFor(weapon);
            if (group != null && group.isAutofiring()) {
                AutofireAIPlugin AI = group.getAutofirePlugin(weapon);
                if (AI.getTargetMissile() != null) {
                    weapon_name = "ctb_chain_ac_Fragment";
                } else {
                    target = AI.getTargetShip();
                }
            }
            if ((target == null) & (weapon_name == null)) {
                target = weapon.getShip().getShipTarget();
            }
        }

        // Non-fighter ship targets. A shield facing the projectile gives Sabot. Armor so thin that
        // fifteen times the max cell is below the shot's damage gives Fragment: a max cell of 20
        // against 400 damage works, since 300 is less than 400. Otherwise Sabot and HE alternate,
        // and a stored Fragment restarts at Sabot, so HE is chosen.
        if (target != null && !target.isFighter() && !target.isDrone() && target.getCollisionClass() != CollisionClass.FIGHTER) { //菜就多吃AA
            if (CjyToolClass.isTargetShieldOnAndInArc(target, projectile.getLocation(), 0f)) {
                weapon_name = "ctb_chain_ac_Sabot";
            } else {
                if (target.getArmorGrid().getMaxArmorInCell() * 15f < projectile.getDamageAmount()) {
                    weapon_name = "ctb_chain_ac_Fragment";
                } else {
                    if (last == null || !ACMap_AS.containsKey(last)) {
                        last = "ctb_chain_ac_Sabot";
                    }
                    weapon_name = ACMap_AS.get(last);
                }
            }
        }
        // No pick yet (no target, or a fighter or drone target): the standard Sabot, HE, Fragment
        // rotation follows from the stored predecessor.
        if (weapon_name == null) {
            if (last == null || !ACMap_Standard.containsKey(last)) {
                last = "ctb_chain_ac_Sabot";
            }
            weapon_name = ACMap_Standard.get(last);
        }
        if (last == null) {
            last = weapon_name;
        }
        ship.setCustomData(id, weapon_name);
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), last, location, facing, ship.getVelocity());
        // A Sabot shell carries AP data built from the ctb_chain_ac_Sabot weapon data; a Fragment
        // shell refunds 35 percent of the weapon's flux cost to fire.
        if (last.contentEquals("ctb_chain_ac_Sabot")) {
            CTBWeaponDataPlugin.CTBWeaponData data1 = CTBModPlugin.getWeaponDataPlugin().getWeaponData().get("ctb_chain_ac_Sabot");
            tempAPData apData = new tempAPData(
                    CTBMutableStats.getCTBMutableStats(ship).getPenetration(data1.penetration), CTBMutableStats.getCTBMutableStats(ship).getRicochetAngle(data1.ricochet_angle),
                    CTBMutableStats.getCTBMutableStats(ship).getFuseDelay(data1.fuse), 10f,
                    data1.hp_damage, data1.damage2, data1.damage2_type, data1.critical, data1.ricochet_weapon, data1.normalization, data1.particle_num,
                    data1.penetratedSound, data1.unpenetratedSound, data1.ricochetSound, data1.damage2Exp, data1.damage2Color, data1.damage2Size, data1.damage2Sound);
            proj.setCustomData("CTBAPData", apData);
            addAPOnhitV2(ship);
        } else if (last.contentEquals("ctb_chain_ac_Fragment")) {
            float flux = projectile.getWeapon().getFluxCostToFire() * 0.35f;
            ship.getFluxTracker().decreaseFlux(flux);
        }
        if (damageMult != 1) {
            proj.getDamage().getModifier().modifyMult("CTBChainAmmoDamage", damageMult);
        }
        engine.removeEntity(projectile);
    }

    /**
     * The "CTBAPOnhitV2" key in ship custom data guards against duplicates, so each ship gets the
     * listener at most once; null ships are ignored.
     */
    public static void addAPOnhitV2(ShipAPI ship) {
        if (ship == null) {
            return;
        }
        if (!ship.getCustomData().containsKey("CTBAPOnhitV2")) {
            CTBAPOnhitV2 listener = new CTBAPOnhitV2();
            ship.addListener(listener);
            ship.setCustomData("CTBAPOnhitV2", listener);
        }
    }

    /**
     * The belt position for each slot is stored under "CTBChainAmmoNext" plus the slot id and
     * starts at 1. It is advanced before the shell spawns and wraps to 1 when the next position is
     * missing, so Chain1 yields Sabot, Fragment, HE, Fragment, Sabot and so on. The source
     * projectile is left for the caller to remove.
     */
    public void SelectChainAmmo(ShipAPI ship, CombatEngineAPI engine, DamagingProjectileAPI projectile, Vector2f location, float facing, float damageMult) {
        String weaponID = projectile.getWeapon().getId();
        String id = "CTBChainAmmoNext" + projectile.getWeapon().getSlot().getId();
        Map<Integer, String> chain = UseChain.get(weaponID);
        int nowammo = 1;
        if (ship.getCustomData().containsKey(id)) {
            nowammo = (Integer) ship.getCustomData().get(id);
        }
        if (chain.containsKey(nowammo + 1)) {
            ship.setCustomData(id, nowammo + 1);
        } else {
            ship.setCustomData(id, 1);
        }
        String weapon_name = chain.get(nowammo);
        DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(ship, projectile.getWeapon(), weapon_name, location, facing, ship.getVelocity());
        // Only the autocannon Sabot id gets AP data here; the machine-gun Sabot does not match it.
        if (weapon_name.contentEquals("ctb_chain_ac_Sabot")) {
            CTBWeaponDataPlugin.CTBWeaponData data1 = CTBModPlugin.getWeaponDataPlugin().getWeaponData().get("ctb_chain_ac_Sabot");
            tempAPData apData = new tempAPData(
                    CTBMutableStats.getCTBMutableStats(ship).getPenetration(data1.penetration), CTBMutableStats.getCTBMutableStats(ship).getRicochetAngle(data1.ricochet_angle),
                    CTBMutableStats.getCTBMutableStats(ship).getFuseDelay(data1.fuse), 10f,
                    data1.hp_damage, data1.damage2, data1.damage2_type, data1.critical, data1.ricochet_weapon, data1.normalization, data1.particle_num,
                    data1.penetratedSound, data1.unpenetratedSound, data1.ricochetSound, data1.damage2Exp, data1.damage2Color, data1.damage2Size, data1.damage2Sound);
            proj.setCustomData("CTBAPData", apData);
            addAPOnhitV2(ship);
        }
        if (damageMult != 1) {
            proj.getDamage().getModifier().modifyMult("CTBChainAmmoDamage", damageMult);
        }
    }

    /**
     * Either bursts the barrel or fires five volley slots of junk, then may disable the weapon,
     * and removes the placeholder in both cases. A single Math.random draw decides both the burst
     * and the later disable check.
     */
    public void SpawnJunks(CombatEngineAPI engine, DamagingProjectileAPI projectile) {
        WeaponAPI weapon = projectile.getWeapon();
        String factionID = CjyToolClass.getFactionIDFromShip(engine, projectile.getSource());
        int useMetal = 0;
        double random = Math.random();
        // Burst chance is 0.25 by default, 0.35 on ctb_waaagh_d and 0.8 on hulls whose id contains
        // mudskipper. safetyoverrides adds 0.25, and a hardpoint halves the total: a mudskipper
        // with safetyoverrides on a hardpoint gets (0.8 + 0.25) × 0.5 = 0.525.
        float expChance = 0.25F;
        if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh_d")) {
            expChance = 0.35F;
        } else if (weapon.getShip().getHullSpec().getHullId().contains("mudskipper")) {
            expChance = 0.8F;
        }
        if (weapon.getShip().getVariant().hasHullMod("safetyoverrides")) {
            expChance += 0.25F;
        }
        if (weapon.getSlot().isHardpoint()) {
            expChance *= 0.5F;
        }
        // Burst: an explosion at the weapon, the weapon disabled, and 1000 to 1800 high-explosive
        // damage applied to the firing ship at the weapon's location. This path adds no recoil.
        if (random < expChance) {
            // 炮管炸膛
            DamagingExplosionSpec exp = new DamagingExplosionSpec(0.1f, 80f, 30f, 800f, 200f, CollisionClass.PROJECTILE_FF, CollisionClass.PROJECTILE_FIGHTER, 4.0f, 20.0f, 1.2f, 36, new Color(255, 255, 180, 150), new Color(255, 200, 150, 255));
            engine.spawnDamagingExplosion(exp, projectile.getSource(), weapon.getLocation());
            weapon.disable();
            engine.applyDamage(projectile.getSource(), weapon.getLocation(), (float) Math.random() * 800f + 1000f, DamageType.HIGH_EXPLOSIVE, 0, true, false, projectile.getSource());
        } else {
            // The first slot fires without any cost check. All five fire in dev mode or when
            // checkCargoAvailable is false, and each of these counts toward useMetal. With no
            // faction, a slot fires without being counted. Non-player factions fire and count; the
            // player pays 5 metals per extra slot, and a failed payment gives the weaker
            // single-piece slot.
            for (int i = 0; i < 5; i++) {
                boolean shoot = false;
                if (Global.getSettings().isDevMode() || i < 1 || !CjyToolClass.checkCargoAvailable(engine, weapon.getShip())) {
                    shoot = true;
                    ++useMetal;
                }
                if (factionID == null) {
                    shoot = true;
                }
                if (!shoot) {
                    if (factionID != null && !factionID.equals("player")) {
                        shoot = true;
                        ++useMetal;
                    } else if (CjyToolClass.tryGetItemInCombat(engine, "metals", 5, weapon.getShip().getId(), "player", CjyToolClass.getCargo(engine, weapon.getShip()), null)) {
                        shoot = true;
                        ++useMetal;
                    }
                }
                if (shoot) {
                    // Paid slot: one ctb_junklauncher_large piece spread over four times the max
                    // spread, plus one random junk piece within the normal spread. Both start from
                    // a point up to 10 units off, at a third of the placeholder's velocity scaled
                    // by 0.75 to 1.25, plus half the ship's velocity.
                    float facing = (float) (Math.random() - 0.5) * weapon.getSpec().getMaxSpread() * 4f + projectile.getFacing();
                    Vector2f point = MathUtils.getRandomPointInCircle(projectile.getLocation(), (float) Math.random() * 10);
                    Vector2f vel = new Vector2f(projectile.getVelocity());
                    vel.scale(0.33f);
                    float scale = (float) Math.random() * 0.5f + 0.75f;
                    vel.scale(scale);
                    vel.set(vel.x + weapon.getShip().getVelocity().x * 0.5f, vel.y + weapon.getShip().getVelocity().y * 0.5f);
                    MissileAPI junk = (MissileAPI) engine.spawnProjectile(weapon.getShip(), weapon, "ctb_junklauncher_large", point, facing, vel);
                    MissileAPI junk2 = (MissileAPI) engine.spawnProjectile(weapon.getShip(), weapon, (String) CTBJunkHitEffect.junckPicker.pick(), point, (float) (Math.random() - 0.5) * weapon.getSpec().getMaxSpread() + projectile.getFacing(), vel);
                    vel = new Vector2f(junk.getVelocity());
                    vel.scale(2f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2f, 10f, Color.white);
                    vel = new Vector2f(junk2.getVelocity());
                    vel.scale(2f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2f, 10f, Color.white);
                    junk.setAngularVelocity((float) (Math.random() - 0.5) * 20f);
                    junk2.setAngularVelocity((float) (Math.random() - 0.5) * 20f);
                    // Both pieces have their flight time shifted by the same random amount between
                    // -1 and +1.
                    float time = junk2.getFlightTime();
                    float jitter = (float) Math.random() * 2f - 1f;
                    junk.setFlightTime(junk.getFlightTime() + jitter);
                    junk2.setFlightTime(time + jitter);
                } else {
                    // Unpaid slot: a single random junk piece with a wider speed scale of 0.5 to
                    // 1.5 and the wide facing spread.
                    float facing = (float) (Math.random() - 0.5) * weapon.getSpec().getMaxSpread() * 4f + projectile.getFacing();
                    Vector2f point = MathUtils.getRandomPointInCircle(projectile.getLocation(), (float) Math.random() * 10);
                    Vector2f vel = new Vector2f(projectile.getVelocity());
                    vel.scale(0.33f);
                    float scale = (float) Math.random() + 0.5f;
                    vel.scale(scale);
                    vel.set(vel.x + weapon.getShip().getVelocity().x * 0.5f, vel.y + weapon.getShip().getVelocity().y * 0.5f);
                    MissileAPI junk = (MissileAPI) engine.spawnProjectile(weapon.getShip(), weapon, (String) CTBJunkHitEffect.junckPicker.pick(), point, facing, vel);
                    vel = new Vector2f(junk.getVelocity());
                    vel.scale(2f);
                    junk.setAngularVelocity((float) (Math.random() - 0.5) * 20f);
                    engine.addHitParticle(projectile.getLocation(), vel, 2f, 10f, Color.white);
                    float time = junk.getFlightTime();
                    float jitter = (float) Math.random() * 2f - 1f;
                    junk.setFlightTime(time + jitter);
                }
            }
            // Recoil grows with the counted slots: 0.5 × useMetal + 0.7, so five counted slots
            // give 3.2.
            CjyToolClass.ForceRotate(projectile, projectile.getSource(), 0.5f * useMetal + 0.2f + 0.5f, 2f);
        }
        // Disable chance is 0.1 per counted slot, raised by hull id, lowered for cruisers and
        // capitals, raised for fighters and halved on hardpoints. A ctb_waaagh cruiser turret with
        // five counted slots gets 0.5 + 0.15 - 0.05 = 0.6. It is compared against the same draw,
        // which on this path had already reached expChance.
        if (!weapon.isDisabled()) {
            float disableChance = useMetal * 0.1f;
            if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh")) {
                disableChance = disableChance + 0.15f;
            } else if (weapon.getShip().getHullSpec().getHullId().equals("ctb_waaagh_d")) {
                disableChance = disableChance + 0.3f;
            } else if (weapon.getShip().getHullSpec().getHullId().contains("mudskipper")) {
                disableChance = disableChance + 0.5f;
            }
            if (weapon.getShip().getHullSize() == ShipAPI.HullSize.CRUISER) {
                disableChance = disableChance - 0.05f;
            } else if (weapon.getShip().getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP) {
                disableChance = disableChance - 0.1f;
            } else if (weapon.getShip().getHullSize() == ShipAPI.HullSize.FIGHTER) {
                disableChance = disableChance + 0.2f;
            }
            if (weapon.getSlot().isHardpoint()) {
                disableChance *= 0.5F;
            }
            if (random < disableChance) {
                weapon.disable();
                engine.applyDamage(projectile.getSource(), weapon.getLocation(), (float) Math.random() * 100f + 100f, DamageType.KINETIC, 0, true, false, projectile.getSource());
            }
        }
        engine.removeEntity(projectile);
    }
}
