/*
 * Decides what happens when an armor-piercing projectile carrying "CTBAPData" hits a ship's hull.
 * It works out the armor slope at the impact from the hull's bounds, then rolls penetration
 * against armor adjusted for angle, and the round either ricochets, penetrates or stops. As a
 * DamageDealtModifier, modifyDamageDealt scales the engine's own damage with multipliers under one
 * key and adds extra damage, effects and sounds, while the deprecated onHit applies similar
 * outcomes as separate damage. Ricochets and penetrations hand the same data object to a follow-up
 * projectile with hitedTarget set, so that projectile's hit on the same ship takes a direct-hull
 * branch instead of testing armor again.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.ships.CTBMutableStats;
import data.scripts.weapons.listeners.CTBTargetWeaponCriticalEffect;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.FastTrig;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * One instance serves any number of projectiles. Per-shot state lives in each projectile's custom
 * data, and only ARMOR_CACULATOR is shared, statically.
 */
public class CTBAPOnhitV2 implements DamageDealtModifier {
    /**
     * Colors the hit particles on a ricochet.
     */
    private static final Color EXPLOSION_COLOR = new Color(255, 245, 121, 200);
    /**
     * Colors the particles and the critical-hit explosion when a round fails to penetrate.
     */
    private static final Color PARTICLE_COLOR = new Color(255, 150, 150, 200);

    private static final Color Normal_COLOR = new Color(255, 220, 28, 200);
    /**
     * Colors the particles for a penetration.
     */
    private static final Color Pene_COLOR = new Color(255, 255, 255, 100);
    /**
     * Colors the floating number for damage dealt straight to hull.
     */
    private static final Color damageTextCOLOR = Misc.getNegativeHighlightColor();

    private static final String SOUND_ID = "explosion_from_damage";
    /**
     * Id under which modifyDamageDealt sets its multipliers on the incoming damage and which it
     * returns when it has set one.
     */
    private static final String damage_Modifier_Key="CTBAPOnhitV2";


    // estimates the armor facing at the hit point when no bounds segment was found
    public float getHitAngleWhenBoundsCheckFailed(float shipFacing, float TargrtToProjAngle, float ang, float ang2) {
        // AngleX is the signed offset of the ship's facing from the bearing to the impact. Armor
        // is taken as running along the facing at an offset of 90 and as perpendicular to it at 0
        // or 180, interpolated linearly: with ang 90 and an offset of 30, the result is the facing
        // plus or minus (60/90)*90 = 60 degrees.
        float AngleX = CjyToolClass.normalizeAngle(shipFacing - TargrtToProjAngle);
        float sign;
        if (AngleX < 0) {
            sign = -1;
            AngleX = -AngleX;
        } else {
            sign = 1;
        }
        float finalAngle;
        // Offsets past 90 put the impact in the rear half, so ang2 sets the tilt there, and (90 -
        // AngleX) turns negative, tilting the other way.
        if (AngleX > 90) {
            finalAngle = shipFacing + sign * ((90 - AngleX) / 90) * ang2;
        } else {
            finalAngle = shipFacing + sign * ((90 - AngleX) / 90) * ang;
        }
        return CjyToolClass.normalizeAngle(finalAngle);
    }

    /**
     * Applies every outcome as separate engine damage rather than by rescaling the incoming hit.
     * It follows the same steps as modifyDamageDealt but uses fixed damage multiples and does not
     * consult the armor calculators.
     */
    @Deprecated
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target,
                      Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        // special shields on the target count as a shield hit
        if (!shieldHit && target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            // Dead or hulked fighters get no AP effects at all.
            if (ship.isFighter() && (!ship.isAlive() || ship.isHulk())) return;
            if (CjyToolClass.isTargetSpecialShieldOn(ship)) shieldHit = true;
        }
        if (!shieldHit && target instanceof ShipAPI) {
            // Only rounds carrying AP data get armor handling; untagged hull hits do nothing here,
            // while shield or non-ship hits still reach the final branch.
            if (!(projectile.getCustomData().containsKey("CTBAPData"))) return;
            CTBCommonAmmoOnFire.tempAPData data = (CTBCommonAmmoOnFire.tempAPData) projectile.getCustomData().get("CTBAPData");
            // Rolled once per hit, a 5% chance that only the penetrate and stop outcomes use.
            boolean critical_damage = Math.random() < 0.05f;
            ShipAPI enemyship =(ShipAPI) target;
            // A copy of the target's velocity, so the later scale(0.45) changes only the effect
            // vector and not the vector getVelocity returned.
            Vector2f vel = new Vector2f(target.getVelocity());
            Vector2f thisProjLoc = projectile.getLocation();
            Vector2f thisProjVel = projectile.getVelocity();

            // A projectile spawned by an earlier ricochet or penetration on this same ship: its
            // damage goes straight to hull instead of being tested against armor again.
            if (data.hitedTarget == target) {
                float damage2Mult = data.damage2Mult;
                float HPMulti = data.HPDamageMult;
                //设置默认值
                if (HPMulti == 0f) HPMulti = 1f - damage2Mult;
                //ap子弹穿透对hullDPS贡献
                float totalDamage = projectile.getDamageAmount() * data.damagePene * (0.75f + (float) Math.random() * 0.5f);
                // Splits the rolled total between direct hull loss and damage of damage2Type. For
                // example, 100 damage with damagePene 2, a roll of 1.0 and damage2Mult 0.3 gives
                // 140 to hull and 60 more as damage2Type.
                float damage = totalDamage * HPMulti;
                float damage2 = totalDamage * damage2Mult;

                // Hull is reduced directly, bypassing armor. If that would reach zero, hull is
                // pinned at 1 and the killing blow goes through applyDamage as high-explosive
                // damage; the subtraction there reads hitpoints after they were set to 1.
                if (damage < target.getHitpoints()) {
                    enemyship.setHitpoints(target.getHitpoints() - damage);
                } else {
                    enemyship.setHitpoints(1f);
                    engine.applyDamage(
                            target,
                            point, damage - target.getHitpoints() * 2, DamageType.HIGH_EXPLOSIVE, 0f, false, true, projectile.getSource());
                }

                // Logs the explosion flag and the sound id on every follow-up hit.
                Global.getLogger(this.getClass()).info("CHECK " + data.damage2Exp + data.damage2Sound);
                if (data.damage2Exp) {
                    engine.spawnExplosion(thisProjLoc, vel, data.damage2Color, data.damage2Size, 1f);
                    if (data.damage2Sound != null && (!data.damage2Sound.isEmpty())) {
                        Global.getSoundPlayer().playSound(data.damage2Sound, 1f, 1f, thisProjLoc, vel);
                    }
                }

                engine.addFloatingDamageText(thisProjLoc, damage, damageTextCOLOR, target, projectile.getSource());
                //显示穿甲dps

                    engine.applyDamage(
                            target,
                            point, damage2, data.damage2Type, 0f, false, true, projectile.getSource());

                // Passes data.critical to the per-ship critical-effect helper at the impact point.
                CTBTargetWeaponCriticalEffect.getInstance(enemyship).applyDamage(data.critical, point, projectile.getSource());
            }else {
                float thisProjFac = projectile.getFacing();
                float ShipFac = target.getFacing();
                // Bearing from the ship's center to the projectile, used only when no bounds
                // segment is found.
                float Target_Proj_Angle = VectorUtils.getAngle(target.getLocation(), thisProjLoc);
                float OnhitArmorAngle = 0f;
                boolean Ricochet = false;
                boolean boundschecked = false;
                //ARMOR ANGLE ONLY NEEDED FOR ARMORS
                if (target.getExactBounds() != null) {
                    // Best near-miss distance so far. Only segments within 1 unit can replace it,
                    // so 999 just means none yet.
                    float rng = 999;
                    BoundsAPI.SegmentAPI sgm = null;
                    BoundsAPI bounds = target.getExactBounds();
                    //refresh bounds's checked segment
                    bounds.update(target.getLocation(), ShipFac);
                    List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
                    for (BoundsAPI.SegmentAPI segment : segments) {
                        //if the point is not on this segment, try find nearest segment
                        if (CollisionUtils.isPointOnSegment(point, segment)) {
                            // A segment that contains the point wins at once; otherwise the
                            // closest segment under 1 unit away is kept.
                            sgm = segment;
                            break;
                        } else {
                            Vector2f close = MathUtils.getNearestPointOnLine(point, segment.getP1(), segment.getP2());
                            float dist = Misc.getDistance(point, close);
                            if (dist < 1) {
                                if (dist < rng) {
                                    sgm = segment;
                                    rng = dist;
                                }
                            }
                        }
                    }

                    if (sgm != null) {
                        boundschecked = true;
                        // Armor slope is the direction from P1 to P2 of the matched segment.
                        OnhitArmorAngle = VectorUtils.getAngle(sgm.getP1(), sgm.getP2());
                    }
                }

                if (!boundschecked) {
                    // Without a segment, the slope is estimated from the bearing, with 90 for both
                    // the front and rear halves.
                    OnhitArmorAngle = getHitAngleWhenBoundsCheckFailed(ShipFac, Target_Proj_Angle, 90, 90);
                }
                /////////////////angle计算
                //正常角度的计算
                float IncidenceAngle = OnhitArmorAngle - thisProjFac;
                // Signed angle between the armor line and the heading: 90 is a square hit, while
                // values near 0 or 180 are grazing.
                IncidenceAngle = CjyToolClass.normalizeAngle(IncidenceAngle);
                // Mirrors the heading across the armor line using the signed value. Armor at 0 and
                // a heading of -30 give an incidence of 30 and a rebound heading of 30.
                float ReflectionAngle = OnhitArmorAngle + IncidenceAngle;
                // Only the magnitude matters for the ricochet and armor tests.
                if (IncidenceAngle < 0) {
                    IncidenceAngle = -IncidenceAngle;
                }
                //最小跳弹角
                float y = Math.max(0, Math.min(90, 90 - data.ricochet_angle));

                //get装甲值
                float target_armor_ = enemyship.getArmorGrid().getMaxArmorInCell();
                // Local armor counts for half: max armor times (0.5 + cell/max/2). Max 100 with 40
                // left in the cell gives 70, and a stripped cell still gives 50.
                if (enemyship.getArmorGrid().getCellAtLocation(thisProjLoc)!=null){
                    int[] armorG = enemyship.getArmorGrid().getCellAtLocation(thisProjLoc);
                    float x= enemyship.getArmorGrid().getArmorValue(armorG[0], armorG[1]);
                    target_armor_=target_armor_ * (0.5f+(x / target_armor_) / 2f);
                }

                // The target's stats may rescale the armor used for this test.
                target_armor_ = CTBMutableStats.getCTBMutableStats(enemyship).getArmorForPenetration(target_armor_);
                // Hulls whose id contains ctb_quack get ten times the armor when the hit lands
                // within 15 units of a ctb_ram weapon, compared as squared distances.
                if (enemyship.getHullSpec().getHullId().contains("ctb_quack")){
                    boolean closeEnough = false;
                    for (WeaponAPI weap : enemyship.getAllWeapons()) {
                        if (weap.getId().equals("ctb_ram")) {
                            if (CjyToolClass.getDistanceSquared(weap.getLocation(), point) < 15f * 15f) {
                                closeEnough = true;
                                break;
                            }
                        }
                    }
                    if (closeEnough) target_armor_ *= 10f;
                }
                //最终穿甲
                float penetration = data.penetration;
                // Penetration is rolled between 75% and 125% of its current value, while the
                // unrolled value decides z below.
                float penetration_ = penetration * (0.75f + (float) Math.random() * 0.5f);

                float z = 1f;
                // When nominal penetration exceeds twice the armor, the normalized angle in
                // radians is multiplied by 1.2 before the sine is taken.
                if(penetration>2*target_armor_)z=1.2f;
                //过穿衰减
                float target_armor = target_armor_ / (float)FastTrig.sin(Math.toRadians(CTBMutableStats.getCTBMutableStats(projectile.getSource()).getAngleAfterNormalization(IncidenceAngle,data.normalization))*z);

                // Effective armor is armor divided by the sine of the incidence angle as
                // normalized by the shooter's stats. 100 armor at 30 degrees becomes 200, so a
                // rolled 180 fails.
                boolean is_penetrate = target_armor - penetration_ <= 0;
                //软装判定
                if (!is_penetrate) {
                    // A failing round widens the ricochet band by 10 degrees, capped at 90. With
                    // ricochet_angle 70, y goes from 20 to 30, so incidence below 30 or above 150
                    // rebounds.
                    y = Math.min(90, y + 10);
                }

                if (IncidenceAngle < 0 + y || IncidenceAngle > 180 - y) {
                    Ricochet = true;
                }
                // With only an estimated slope, a failing round may still glance off at random. An
                // armor-to-penetration ratio of 1.2 ricochets when the random draw is under 0.4,
                // and a ratio of 1.8 or more always does.
                if (!is_penetrate && !boundschecked) {
                    if (target_armor / penetration_ - Math.random() > 0.8f) {
                        Ricochet = true;
                    }
                }

                // Penetration of at least three times the raw armor never ricochets, overriding
                // both tests above.
                if (3 * target_armor_ - penetration_ <= 0) {
                    Ricochet = false;
                }

                if (Ricochet) {
                    // A fading round just stops here without spawning anything.
                    if (projectile.isFading()) {
                        return;
                    }
                    String weapon_name = data.ricochet_weapon;
                    // The rebound round is spawned with the target ship as its owner, along the
                    // reflected heading, and its damage is cut to 10%.
                    DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(enemyship, projectile.getWeapon(), weapon_name, thisProjLoc, ReflectionAngle, enemyship.getVelocity());
                    proj.getDamage().getModifier().modifyMult("CTBAPDamage", 0.1f);
                    // The same data object is mutated and handed on. Penetration drops by a
                    // quarter, and hitedTarget marks this ship, so the rebound hitting it again
                    // takes the direct-hull branch.
                    data.penetration = data.penetration * 0.75f;
                    data.hitedTarget = target;
                    proj.setCustomData("CTBAPData", data);

                    vel.scale(0.45f);

                    float speed = projectile.getVelocity().length();
                    // Five particles scatter in every direction (facing ±180) at random speeds
                    // between 0.7% and 17% of the projectile's speed.
                    for (int x = 0; x < 5; x++) {
                        engine.addHitParticle
                                (point,
                                        MathUtils.getPointOnCircumference(null,
                                                MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                        (float) Math.random() * 2f + 6f, 1, 1.6f, EXPLOSION_COLOR);
                    }
                    Global.getSoundPlayer().playSound(data.ricSound, 1f, 1f, target.getLocation(), target.getVelocity());

                } else {
                    // A fading round cannot penetrate, so it falls to the stopped outcome.
                    if (projectile.isFading()) is_penetrate = false;
                    if (is_penetrate) {
                        Global.getSoundPlayer().playSound(data.peneSound, 1f, 2f, target.getLocation(), target.getVelocity());
                        String weapon_name = data.ricochet_weapon;
                        // Deals double the projectile damage as kinetic, plus the same amount
                        // again as damage2Type on a critical.
                        float damage2 = projectile.getDamageAmount() * 2f;
                        // Speed fraction for the follow-up: a rolled 300 against an effective
                        // armor of 100 keeps 0.75.
                        float speedMulti=penetration_/(penetration_+target_armor);
                        // Remaining penetration uses the raw armor, not the angle-adjusted value.
                        // A nominal 200, rolled as 240 against armor 120, leaves 100.
                        data.penetration = data.penetration * (penetration_ - target_armor_) / penetration_;

                        data.hitedTarget = target;
                        Map<String, Object> custom = new HashMap<>();
                        custom.put("CTBAPData", data);

                        // Queues the follow-up round through the combat data plugin with the fuse
                        // and the speed fraction; its custom data carries the same data object.
                        CjyToolClass.getCombatDataPlugin().addProjSpawner(projectile.getSource(), projectile.getWeapon(), weapon_name,
                                thisProjLoc, thisProjVel, thisProjFac, enemyship.getVelocity(), data.fuse,speedMulti,custom);
                        if (critical_damage) {
                            //突破命中伤害
                            engine.applyDamage(
                                    target,
                                    point, damage2, data.damage2Type, 0f, false, true, projectile.getSource());
                        }
                            engine.applyDamage(
                                    target,
                                    point, damage2, DamageType.KINETIC, 0f, false, true, projectile.getSource());

                        float speed = projectile.getVelocity().length() * .2f;
                        // The float bound acts like rounding up: particleNum 10 gives 3 particles,
                        // and 11 gives 4.
                        for (int x = 0; x < data.particleNum * 0.3f; x++) {
                            engine.addHitParticle
                                    (point,
                                            MathUtils.getPointOnCircumference(null,
                                                    MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                    MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                            (float) Math.random() * 2f + 6f, 1, 1.6f, Pene_COLOR);
                        }
                    } else {
                        // A stopped round deals multiples of its base damage, doubled on a
                        // critical: 6x kinetic, or 4x kinetic plus 2x damage2Type.
                        float damage = projectile.getDamageAmount();
                        if (critical_damage) {
                            vel.scale(0.45f);
                            damage *= 2;
                            engine.spawnExplosion(point, vel, PARTICLE_COLOR, data.damage2Size, 1.5f);
                         }
                        if (data.damage2Type== DamageType.KINETIC){
                            engine.applyDamage(target, point, 6f *damage, DamageType.KINETIC, 0, false, true, projectile.getSource());
                        }else {
                            engine.applyDamage(target, point, 4f *damage, DamageType.KINETIC, 0, false, true, projectile.getSource());
                            engine.applyDamage(target, point, 2f *damage, data.damage2Type, 0, false, true, projectile.getSource());
                        }
                        Global.getSoundPlayer().playSound(data.unPeneSound, 1f, 1.5f, target.getLocation(), target.getVelocity());
                        float speed = projectile.getVelocity().length();
                        for (int x = 0; x < data.particleNum; x++) {
                            engine.addHitParticle
                                    (point,
                                            MathUtils.getPointOnCircumference(null,
                                                    MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                    MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                            (float) Math.random() * 2f + 6f, 1, 1.6f, PARTICLE_COLOR);
                        }
                    }
                }
            }
        }else {
            // Shield hits, special-shield hits and non-ship targets all take nine times the
            // projectile damage as kinetic.
            float damage = projectile.getDamageAmount()*9;
            engine.applyDamage(target, point, damage, DamageType.KINETIC, 0, false, false, projectile.getSource());
        }
    }

    /**
     * The engine calls this before damage lands. Multipliers are set on damageAPI under
     * damage_Modifier_Key and that key is returned, or null when nothing was modified.
     */
    @Override
    public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damageAPI,
                                    Vector2f point, boolean shieldHit) {
        if (param instanceof DamagingProjectileAPI) {
            DamagingProjectileAPI projectile = (DamagingProjectileAPI) param;
            CombatEngineAPI engine = Global.getCombatEngine();
            // Rounds without AP data go to the CTBEroDamage and CTBHydraOnhit handling at the end.
            if (projectile.getCustomData().containsKey("CTBAPData")) {
                // special shields on the target count as a shield hit
                if (!shieldHit && target instanceof ShipAPI) {
                    ShipAPI ship = (ShipAPI) target;
                    // Returning null leaves the engine's damage as it was.
                    if (ship.isFighter() && (!ship.isAlive() || ship.isHulk())) return null;
                    if (CjyToolClass.isTargetSpecialShieldOn(ship)) shieldHit = true;
                }
                // AP rounds that hit shields, special shields or non-ship targets fall through
                // unmodified.
                if (!shieldHit && target instanceof ShipAPI) {
                    CTBCommonAmmoOnFire.tempAPData data = (CTBCommonAmmoOnFire.tempAPData) projectile.getCustomData().get("CTBAPData");
                    boolean critical_damage = Math.random() < 0.05f;
                    ShipAPI enemyship =(ShipAPI) target;
                    Vector2f vel = new Vector2f(target.getVelocity());
                    Vector2f thisProjLoc = projectile.getLocation();
                    Vector2f thisProjVel = projectile.getVelocity();

                    // A follow-up round on the ship it already pierced or glanced off. Part of its
                    // damage goes straight to hull, and the engine's hit is rescaled and retyped
                    // to damage2Type.
                    if (data.hitedTarget == target) {
                        float damage2Mult = data.damage2Mult;
                        float HPMulti = data.HPDamageMult;
                        //设置默认值
                        if (HPMulti == 0f) HPMulti = Math.max(0f,1f - damage2Mult);
                        // The shooter's penetrated-ammo multiplier scales both parts; without a
                        // source, both parts stay unscaled.
                        if (projectile.getSource() != null) {//调整缩放系数
                            float buff = CTBMutableStats.getCTBMutableStats(projectile.getSource()).getPenetratedAmmoDamageMulti().getModifiedValue();
                            damage2Mult *= buff;
                            HPMulti *= buff;
                        }
                        //ap子弹穿透对hullDPS贡献
                        float ramdom = 0.75f + (float) Math.random() * 0.5f;
                        float damage = projectile.getDamageAmount() * ramdom * HPMulti;
                        damage2Mult *=ramdom ;
                        damageAPI.getModifier().modifyMult(damage_Modifier_Key, damage2Mult);
                        damageAPI.setType(data.damage2Type);

                        // Same hull handling as onHit: a direct loss, or hull pinned at 1 with the
                        // remainder sent as high-explosive damage.
                        if (damage < target.getHitpoints()) {
                            enemyship.setHitpoints(target.getHitpoints() - damage);
                        } else {
                            enemyship.setHitpoints(1f);
                            engine.applyDamage(
                                    target,
                                    point, damage - target.getHitpoints() * 2, DamageType.HIGH_EXPLOSIVE, 0f, false, true, projectile.getSource());

                        }
                        if (data.damage2Exp) {
                            engine.spawnExplosion(thisProjLoc, vel, data.damage2Color, data.damage2Size, 1f);
                            if (data.damage2Sound != null && (!data.damage2Sound.isEmpty())) {
                                Global.getSoundPlayer().playSound(data.damage2Sound, 1f, 1f, thisProjLoc, vel);
                            }
                        }
                        engine.addFloatingDamageText(thisProjLoc, damage, damageTextCOLOR, target, projectile.getSource());
                        CTBTargetWeaponCriticalEffect.getInstance(enemyship).applyDamage(data.critical, point, projectile.getSource());

                        // Returning the key makes the engine apply the multiplier set above.
                        return damage_Modifier_Key;
                    }else {
                        float thisProjFac = projectile.getFacing();
                        float ShipFac = target.getFacing();
                        // The armor-slope search below matches onHit's: first a segment containing
                        // the point, then the nearest one within 1 unit, and otherwise an estimate
                        // from this bearing.
                        float Target_Proj_Angle = VectorUtils.getAngle(target.getLocation(), thisProjLoc);
                        float OnhitArmorAngle = 0f;
                        boolean Ricochet = false;
                        boolean boundschecked = false;
                        //ARMOR ANGLE ONLY NEEDED FOR ARMORS
                        if (target.getExactBounds() != null) {
                            float rng = 999;
                            BoundsAPI.SegmentAPI sgm = null;
                            BoundsAPI bounds = target.getExactBounds();
                            //refresh bounds's checked segment
                            bounds.update(target.getLocation(), ShipFac);
                            List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
                            for (BoundsAPI.SegmentAPI segment : segments) {
                                //if the point is not on this segment, try find nearest segment
                                if (CollisionUtils.isPointOnSegment(point, segment)) {
                                    sgm = segment;
                                    break;
                                } else {
                                    Vector2f close = MathUtils.getNearestPointOnLine(point, segment.getP1(), segment.getP2());
                                    float dist = Misc.getDistance(point, close);
                                    if (dist < 1) {
                                        if (dist < rng) {
                                            sgm = segment;
                                            rng = dist;
                                        }
                                    }
                                }
                            }

                            if (sgm != null) {
                                boundschecked = true;
                                OnhitArmorAngle = VectorUtils.getAngle(sgm.getP1(), sgm.getP2());
                            }
                        }

                        if (!boundschecked) {
                            OnhitArmorAngle = getHitAngleWhenBoundsCheckFailed(ShipFac, Target_Proj_Angle, 90, 90);
                        }
                        /////////////////angle计算
                        //正常角度的计算
                        float IncidenceAngle = OnhitArmorAngle - thisProjFac;
                        // Its magnitude drives the ricochet test and the effective armor, while
                        // the signed value gives the reflected heading.
                        IncidenceAngle = CjyToolClass.normalizeAngle(IncidenceAngle);
                        float ReflectionAngle = OnhitArmorAngle + IncidenceAngle;
                        if (IncidenceAngle < 0) {
                            IncidenceAngle = -IncidenceAngle;
                        }
                        //最小跳弹角
                        float y = Math.max(0, Math.min(90, 90 - data.ricochet_angle));

                        //get装甲值
                        float target_armor_ = enemyship.getArmorGrid().getMaxArmorInCell();

                        // The positive-max check keeps the cell ratio from dividing by zero on
                        // unarmored hulls. Half the max armor counts whatever the cell holds.
                        if (target_armor_ > 0 && enemyship.getArmorGrid().getCellAtLocation(thisProjLoc)!=null){
                            int[] armorG = enemyship.getArmorGrid().getCellAtLocation(thisProjLoc);
                            float x= enemyship.getArmorGrid().getArmorValue(armorG[0], armorG[1]);
                            target_armor_=target_armor_ * (0.5f+(x / target_armor_) / 2f);
                        }

                        target_armor_ = CTBMutableStats.getCTBMutableStats(enemyship).getArmorForPenetration(target_armor_);
                        // Same ctb_quack exception as in onHit: ten times the armor within 15
                        // units of a ctb_ram weapon.
                        if (enemyship.getHullSpec().getHullId().contains("ctb_quack")){
                            boolean closeEnough = false;
                            for (WeaponAPI weap : enemyship.getAllWeapons()) {
                                if (weap.getId().equals("ctb_ram")) {
                                    if (CjyToolClass.getDistanceSquared(weap.getLocation(), point) < 15f * 15f) {
                                        closeEnough = true;
                                        break;
                                    }
                                }
                            }
                            if (closeEnough) target_armor_ *= 10f;
                        }

                        // Registered armor calculators scale the armor after every other
                        // adjustment; onHit has no such step.
                        target_armor_=target_armor_*getArmorMult(enemyship);

                        //最终穿甲
                        float penetration = data.penetration;
                        float penetration_ = penetration *(0.75f + (float) Math.random() * 0.5f);

                        float z = 1f;
                        // z multiplies the normalized angle by 1.2 when nominal penetration is
                        // more than twice the armor.
                        if (penetration > 2 * target_armor_) z = 1.2f;
                        //过穿衰减
                        float target_armor = target_armor_ / (float) FastTrig.sin(Math.toRadians(CTBMutableStats.getCTBMutableStats(projectile.getSource()).getAngleAfterNormalization(IncidenceAngle,data.normalization)) * z);

                        // The round penetrates when rolled penetration reaches the effective
                        // armor.
                        boolean is_penetrate = target_armor - penetration_ <= 0;

                        //软装判定
                        if (!is_penetrate) {
                            y = Math.min(90, y + 10);
                        }

                        // Ricochet band: with y at 20, an incidence under 20 or over 160 rebounds.
                        if (IncidenceAngle < 0 + y || IncidenceAngle > 180 - y) {
                            Ricochet = true;
                        }

                        if (!is_penetrate && !boundschecked) {
                            if (target_armor / penetration_ - Math.random() > 0.8f) {
                                Ricochet = true;
                            }
                        }

                        // Overwhelming penetration, at least triple the raw armor, never
                        // ricochets.
                        if (3 * target_armor_ - penetration_ <= 0) {
                            Ricochet = false;
                        }

                        if (Ricochet) {
                            // The glancing hit keeps only 10% of its damage, while the rebound
                            // round is spawned with its damage unchanged.
                            damageAPI.getModifier().modifyMult(damage_Modifier_Key, 0.1f);

                            // A fading round makes no rebound.
                            if (projectile.isFading()) {
                                return damage_Modifier_Key;
                            }

                            String weapon_name = data.ricochet_weapon;
                            DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(enemyship, projectile.getWeapon(), weapon_name, thisProjLoc, ReflectionAngle, enemyship.getVelocity());
                            // The shared data object is mutated and handed on. Penetration falls
                            // by a quarter, and hitedTarget sends the rebound's next hit on this
                            // ship to the direct-hull branch.
                            data.penetration = data.penetration * 0.75f;
                            data.hitedTarget = target;
                            proj.setCustomData("CTBAPData", data);

                            vel.scale(0.45f);

                            float speed = projectile.getVelocity().length();
                            for (int x = 0; x < 5; x++) {
                                engine.addHitParticle
                                        (point,
                                                MathUtils.getPointOnCircumference(null,
                                                        MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                        MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                                (float) Math.random() * 2f + 6f, 1, 1.6f, EXPLOSION_COLOR);
                            }
                            Global.getSoundPlayer().playSound(data.ricSound, 1f, 1f, target.getLocation(), target.getVelocity());

                        } else {
                            // A fading round cannot penetrate.
                            if (projectile.isFading()) is_penetrate = false;
                            if (is_penetrate) {
                                Global.getSoundPlayer().playSound(data.peneSound, 1f, 2f, target.getLocation(), target.getVelocity());
                                String weapon_name2 = data.ricochet_weapon;
                                // The penetrating hit itself keeps 30% of its damage, and a
                                // critical adds another 30% of base damage as damage2Type.
                                float damage2 =0.3f;
                                // Speed fraction for the follow-up: a rolled 300 against an
                                // effective 100 gives 0.75.
                                float speedMulti=penetration_/(penetration_+target_armor);
                                // Carried-over penetration uses raw armor: a nominal 200, rolled
                                // as 240 against armor 120, leaves 100.
                                data.penetration = data.penetration * (penetration_ - target_armor_) / penetration_;

                                data.hitedTarget = target;
                                Map<String, Object> custom = new HashMap<>();
                                custom.put("CTBAPData", data);

                                // The follow-up round is queued through the combat data plugin
                                // rather than spawned now, with the fuse and the speed fraction.
                                CjyToolClass.getCombatDataPlugin().addProjSpawner(projectile.getSource(), projectile.getWeapon(), weapon_name2,
                                        thisProjLoc, thisProjVel, thisProjFac, enemyship.getVelocity(), data.fuse,speedMulti,custom);
                                if (critical_damage) {
                                    //突破命中伤害
                                    engine.applyDamage(
                                            target,
                                            point, projectile.getDamageAmount() * damage2, data.damage2Type, 0f, false, true, projectile.getSource());
                                }
                                damageAPI.getModifier().modifyMult(damage_Modifier_Key, damage2);
                                float speed = projectile.getVelocity().length() * .2f;
                                // The particle count is particleNum times 0.3, rounded up by the
                                // float comparison.
                                for (int x = 0; x < data.particleNum * 0.3f; x++) {
                                    engine.addHitParticle
                                            (point,
                                                    MathUtils.getPointOnCircumference(null,
                                                            MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                            MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                                    (float) Math.random() * 2f + 6f, 1, 1.6f, Pene_COLOR);
                                }
                            } else {
                                // A stopped round always totals 70% of its damage. The engine hit
                                // is scaled to 0.7 when damage2Type matches the projectile's type,
                                // or else to 0.5 plus a separate 0.2 of damage2Type. A critical
                                // adds only the explosion here.
                                float damage = projectile.getDamageAmount();
                                if (critical_damage) {
                                    vel.scale(0.45f);
                                    engine.spawnExplosion(point, vel, PARTICLE_COLOR, data.damage2Size, 1.5f);
                                }
                                if (data.damage2Type == projectile.getDamageType() ) {
                                    damageAPI.getModifier().modifyMult(damage_Modifier_Key, 0.7f);
                                } else {
                                    damageAPI.getModifier().modifyMult(damage_Modifier_Key, 0.5f);
                                    engine.applyDamage(target, point, 0.2f*damage, data.damage2Type, 0, false, true, projectile.getSource());
                                }
                                Global.getSoundPlayer().playSound(data.unPeneSound, 1f, 1.5f, target.getLocation(), target.getVelocity());
                                float speed = projectile.getVelocity().length();
                                // A stopped round gets the full particleNum of particles, spread
                                // at the full projectile speed.
                                for (int x = 0; x < data.particleNum; x++) {
                                    engine.addHitParticle
                                            (point,
                                                    MathUtils.getPointOnCircumference(null,
                                                            MathUtils.getRandomNumberInRange(speed * 0.007f, speed * .17f),
                                                            MathUtils.getRandomNumberInRange(thisProjFac - 180f, thisProjFac + 180f)),
                                                    (float) Math.random() * 2f + 6f, 1, 1.6f, PARTICLE_COLOR);
                                }
                            }
                        }
                        // Every outcome of the armor test returns the key, including the ricochet,
                        // penetration and stop.
                        return damage_Modifier_Key;
                    }
                }
            }else{
                if (projectile.getCustomData().containsKey("CTBEroDamage")) {
                    // For non-AP rounds, the stored CTBEroDamage value becomes a straight
                    // multiplier on the hit; it has to be a Float for the cast to work.
                    float mult = (Float) projectile.getCustomData().get("CTBEroDamage");
                    damageAPI.getModifier().modifyMult("CTBEroDamage", mult);
                    return "CTBEroDamage";
                }else if(projectile.getCustomData().containsKey("CTBHydraOnhit")){
                    // Hydra rounds run their plugin's hit logic, whether or not a shield was hit,
                    // and the method then returns null with the damage unmodified.
                    CTBHydraOnhitPlugin.staticOnHit(projectile,target,point,shieldHit,engine);
                }
            }

        }
        return null;
    }

    /**
     * Shared static registry of armor calculators that every instance consults; being a HashSet,
     * its iteration order is unspecified.
     */
    public static Set<CTBArmorCaculator> ARMOR_CACULATOR =new HashSet<>();

    /**
     * Multiplies together every calculator result other than 1. The first calculator met that
     * ignores the others replaces the product so far and ends the loop. For example, 0.8 then 0.5
     * gives 0.4, but a unique 0.6 met after 0.8 gives 0.6.
     */
    private float getArmorMult(ShipAPI ship) {
        float mult=1f;
        if (ship!=null&&!ARMOR_CACULATOR.isEmpty()){
            float mult_;
            for (CTBArmorCaculator caculator:ARMOR_CACULATOR) {
                mult_=caculator.getArmorMult(ship);
                if (mult_ == 1) continue;
                if (caculator.ignoreOtherCaculator()) {
                    mult = mult_;
                    break;
                }else{
                    mult *= mult_;
                }
            }
        }
        return mult;
    }

    /**
     * Returns the mapped multiplier, keyed by id, while the ship system is active, or else while
     * the phase cloak is active, checking the system first; otherwise it returns 1.
     */
    public static class systemOn_ArmorMult implements CTBArmorCaculator{
        private final Map<String, Float> systemIds;

        public systemOn_ArmorMult(Map<String, Float> systemIds) {
            this.systemIds = systemIds;
        }

        @Override
        public float getArmorMult(ShipAPI ship){
            if (ship.getSystem()!=null &&ship.getSystem().isActive()&& systemIds.containsKey(ship.getSystem().getId())){
                return systemIds.get(ship.getSystem().getId());
            }
            if (ship.getPhaseCloak()!=null &&ship.getPhaseCloak().isActive() &&systemIds.containsKey(ship.getPhaseCloak().getId())){
                return systemIds.get(ship.getPhaseCloak().getId());
            }
            return 1;
        }
        @Override
        public boolean ignoreOtherCaculator(){return false;}
    }

    public static class systemEffectLevel_ArmorMult implements CTBArmorCaculator{
        private final Map<String, Float> systemIds;

        public systemEffectLevel_ArmorMult(Map<String, Float> systemIds) {
            this.systemIds = systemIds;
        }

        @Override
        public float getArmorMult(ShipAPI ship){
            if (ship.getSystem()!=null &&ship.getSystem().isActive()&& systemIds.containsKey(ship.getSystem().getId())){
                float effect=systemIds.get(ship.getSystem().getId());
                // Moves from the mapped value toward 1 as the effect level rises. A mapped 0.5 at
                // level 0.4 gives 0.5 + 0.5*0.4 = 0.7, and level 1 gives 1.
                return effect+(1-effect)*ship.getSystem().getEffectLevel();
            }
            if (ship.getPhaseCloak()!=null &&ship.getPhaseCloak().isActive() &&systemIds.containsKey(ship.getPhaseCloak().getId())){
                float effect=systemIds.get(ship.getPhaseCloak().getId());
                return effect+(1-effect)*ship.getPhaseCloak().getEffectLevel();
            }
            return 1;
        }

        @Override
        public boolean ignoreOtherCaculator(){return false;}
    }


    /**
     * Same lookup as systemOn_ArmorMult, but any result other than 1 replaces all other
     * calculators.
     */
    public static class systemOn_ArmorMultUnique extends systemOn_ArmorMult{
        public systemOn_ArmorMultUnique(Map<String, Float> systemIds) {
            super(systemIds);
        }

        @Override
        public boolean ignoreOtherCaculator() {
            return true;
        }
    }

    /**
     * Same blended lookup as systemEffectLevel_ArmorMult, but any result other than 1 replaces all
     * other calculators.
     */
    public static class systemEffectLevel_ArmorMultUnique extends systemEffectLevel_ArmorMult{
        public systemEffectLevel_ArmorMultUnique(Map<String, Float> systemIds) {
            super(systemIds);
        }

        @Override
        public boolean ignoreOtherCaculator() {
            return true;
        }
    }

    /**
     * 护甲修正，如果ignoreOtherCaculator为true,将会忽略之前以及之后的其他护甲修正。
     */
    public interface CTBArmorCaculator{
        /**
         * Returns a multiplier on armor; a result of exactly 1 is skipped and has no effect.
         */
        float getArmorMult(ShipAPI ship);
        boolean ignoreOtherCaculator();
    }
}
