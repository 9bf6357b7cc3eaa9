/*
 * Resolves armor-piercing round impacts with a simple ballistic model. onHitAlt gets multiplier
 * maps keyed by weapon size and sorts each hull hit into one of four outcomes: a direct hull cut,
 * a ricochet, a penetration, or a stopped round. High-explosive rounds skip the angle model and
 * split their damage between a direct hitpoint cut and a typed damage call. Other rounds take the
 * armor surface angle from the ship's exact bounds, or from CaculateAngle as a fallback, then
 * compare angle-scaled armor with a randomized penetration value from the weapon data plugin.
 * Shield hits, and hits on one named test hull, only deal kinetic damage.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.FastTrig;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBArmorPeneAmmoOnHit implements OnHitEffectPlugin {

    private static final Color EXPLOSION_COLOR = new Color(255, 245, 121, 200);
    private static final int NUM_PARTICLES = 15;
    private static final Color PARTICLE_COLOR = new Color(255, 150, 150, 200);
    private static final Color Normal_COLOR = new Color(255, 220, 28, 200);
    /**
     * Colors the floating number that shows HE damage cut straight from hull.
     */
    private static final Color damageTextCOLOR = Misc.getNegativeHighlightColor();

    private static final String SOUND_ID = "explosion_from_damage";

    /**
     * Marks a hull hit as a shield hit, in the local shieldHit flag, when the ship carries the
     * lattice-shield hullmod (checked only when Templars is loaded) or is a child module carrying
     * CTBShieldModuleMod.
     */
    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit,
                      ApplyDamageResultAPI damageResult, CombatEngineAPI engine)
    {
        if (!shieldHit&&target instanceof ShipAPI)
        {
            ShipAPI ship = ((ShipAPI)target);
            if (CTBModPlugin.hasTemplars) {
                if (ship.getVariant().getHullMods().contains("tem_latticeshield")) {
                    shieldHit = true;
                }
            }

            if (ship.getParentStation() != null&&ship.getVariant().getHullMods().contains("CTBShieldModuleMod")) {
                shieldHit = true;
            }
        }

    }

    /**
     * Every map is read with the firing weapon's WeaponSize as key and its value is cast to float,
     * so each map needs an entry for that size. RicochetString replaces the last three characters
     * of the weapon id to name the follow-up projectile.
     */
    public void onHitAlt(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, CombatEngineAPI engine, String RicochetString, Map OnhitDamage, Map OnhitShieldDamage, Map ExtraDamage, Map CriticalDamage, Map P_Delay,boolean critical_damage,DamageType damage2type,Color Pene_COLOR,float penebuff){

        if (target instanceof ShipAPI && !shieldHit) {
            ShipAPI enemyship = (ShipAPI)target;
            // A hull whose base id is ctb_testshieldblock is always handled like a shield, so
            // armor never comes into play on it.
            if (enemyship.getHullSpec().getBaseHullId().contentEquals("ctb_testshieldblock")) shieldHit = true;
        }

        if (!shieldHit&&target instanceof ShipAPI) {
            ShipAPI enemyship = (ShipAPI) target;
            WeaponAPI.WeaponSize weapon_size = projectile.getWeapon().getSize();
            // Copied, so the later scale(0.45f) calls leave the target's own velocity vector
            // unchanged.
            Vector2f vel = new Vector2f(target.getVelocity());
            Vector2f thisProjLoc = projectile.getLocation();
            Vector2f thisProjVel = projectile.getVelocity();

            if(projectile.getDamageType()==DamageType.HIGH_EXPLOSIVE){
                float chance = 1f;
                if(critical_damage){
                    chance = (float) CriticalDamage.get(weapon_size);
                }
                float multi = 0.15f;
                if(damage2type==DamageType.HIGH_EXPLOSIVE){
                    multi = 0.5f;
                }
                // Example: base 100, ExtraDamage 1.2 and a roll of 0.85 give 102; with multi 0.15,
                // 86.7 comes off hull directly and damage2 is 15.3 times chance.
                float damage = projectile.getDamageAmount()*(float) ExtraDamage.get(weapon_size)*((float)Math.random()*0.25f+0.75f);
                float damage2 = damage*multi*chance;
                // most of the damage is taken straight off the hull, bypassing armor
                if(damage*(1-multi)<target.getHitpoints()){
                    enemyship.setHitpoints(target.getHitpoints()-damage*(1-multi));
                }else{
                    // When the cut would reach current hitpoints, hull is pinned at 1 and the
                    // surplus, less twice the hitpoints read after that set, goes through the
                    // engine as HE damage.
                    enemyship.setHitpoints(1);
                    engine.applyDamage(target,point, damage*(1-multi)-target.getHitpoints()*2f,DamageType.HIGH_EXPLOSIVE,0,false,true,projectile.getSource());
                }
                // The floating text shows only the direct cut, not damage2.
                engine.addFloatingDamageText(thisProjLoc,damage*(1-multi),damageTextCOLOR,target,projectile.getSource());
                // damage2 passes through the engine's normal armor handling as damage2type.
                engine.applyDamage(target, point, damage2, damage2type,0,false,true,projectile.getSource());

            }else{
                float thisProjFac = projectile.getFacing();
                float ShipFac =target.getFacing();
                // The direction from ship center to the projectile, used only by the CaculateAngle
                // fallback.
                float Target_Proj_Angle = VectorUtils.getAngle(target.getLocation(), thisProjLoc);
                float frontAngle = 90;
                float backAngle = 90;
                float OnhitArmorAngle = 0f;
                boolean Ricochet =  false;

                // armor surface angle at the impact point, taken from the hit bounds segment when one is found
                boolean boundschecked = false;
                if(target.getExactBounds()!=null){
                    // Only segments within 1 unit of the hit point count, and a segment the point
                    // lies exactly on wins at once.
                    float rng = 999f;
                    BoundsAPI.SegmentAPI sgm = null;

                    BoundsAPI bounds = target.getExactBounds();
                    // Moves the bounds to the ship's current position and facing, so segment
                    // coordinates can be compared with the world-space hit point.
                    bounds.update(target.getLocation(), ShipFac);

                    List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
                    for (BoundsAPI.SegmentAPI segment : segments) {
                        if (CollisionUtils.isPointOnSegment(point, segment))
                        {
                            sgm = segment;
                            break;
                        }

                        Vector2f close = MathUtils.getNearestPointOnLine(point, segment.getP1(), segment.getP2());
                        float dist = Misc.getDistance(point, close);
                        if (dist < 1f && dist < rng)
                        {
                            sgm = segment;
                            rng = dist;
                        }
                    }


                    if (sgm != null)
                    {
                        boundschecked = true;
                        OnhitArmorAngle = VectorUtils.getAngle(sgm.getP1(), sgm.getP2());
                    }

                }
                // No nearby segment was found, so the surface angle is estimated from the ship's
                // facing.
                if(!boundschecked)OnhitArmorAngle = CaculateAngle(ShipFac,Target_Proj_Angle,frontAngle,backAngle);

                float IncidenceAngle =  OnhitArmorAngle - thisProjFac;
                IncidenceAngle = CjyToolClass.normalizeAngle(IncidenceAngle);
                // The reflection works out to twice the surface angle minus the projectile facing;
                // surface 0 and facing 30 give -30 (same as 330), the facing mirrored across the
                // surface.
                float ReflectionAngle = OnhitArmorAngle + IncidenceAngle;

                if(IncidenceAngle<0)IncidenceAngle = - IncidenceAngle;

                // Half-width in degrees of the grazing band next to the surface that forces a
                // ricochet; it widens to 30 when the round fails to penetrate.
                float y = 20f;

                float target_armor_ = enemyship.getArmorGrid().getMaxArmorInCell();

                if(target_armor_ > 0 && enemyship.getArmorGrid().getCellAtLocation(thisProjLoc)!=null){

                    int[] armorG = enemyship.getArmorGrid().getCellAtLocation(thisProjLoc);
                    float x = enemyship.getArmorGrid().getArmorValue(armorG[0],armorG[1]);
                    // This averages max cell armor with the current cell's armor: max 1000 and
                    // cell 400 give 700. Without a cell at the projectile's location the full max
                    // is used.
                    target_armor_*=((x)/target_armor_/2+0.5f);
                }

                if(enemyship.getHullSpec().getHullId().contains("ctb_quack")){
                    boolean closeEnough = false;
                    for(WeaponAPI weap : enemyship.getAllWeapons()){
                        if(weap.getId().equals("ctb_ram") && Misc.getDistance(weap.getLocation(),point)<15f){
                            closeEnough = true;
                            break;
                        }
                    }

                    if(closeEnough){
                        // On a ctb_quack hull, a hit within 15 units of a ctb_ram weapon faces ten
                        // times the armor.
                        target_armor_ *= 10f;
                    }
                }


                String weapon_name = projectile.getWeapon().getId();
                // The weapon id must have an entry in the weapon data map; its penetration is the
                // base value.
                float penetration = ((CTBWeaponDataPlugin.CTBWeaponData)((Map) CTBModPlugin.getWeaponDataPlugin().getWeaponData()).get(weapon_name)).penetration;
                // The random factor lies in [0.75 + penebuff, 1.25 + penebuff).
                float penetration_ = penetration*((float)Math.random()*0.5f+0.75f+penebuff);


                float z  =1;
                // Raw penetration above twice the armor divides effective armor by an extra 1.2.
                if(penetration>2*target_armor_)z = 1.2f;

                // effective armor thickness grows as the hit gets more oblique
                float target_armor = target_armor_/((float)org.lazywizard.lazylib.FastTrig.sin(Math.PI*(IncidenceAngle/180f))*z);

                // Example: armor 700 hit at 30 degrees with z 1 gives 700 / 0.5 = 1400, so the
                // round penetrates only if penetration_ is at least 1400. A square hit (90) leaves
                // it at 700.
                boolean is_penetrate =  target_armor - penetration_<=0;
                if(!is_penetrate)y+=10f;

                // Incidence within y degrees of either end of the surface line counts as grazing.
                if(IncidenceAngle<0+y||IncidenceAngle>180-y)Ricochet = true;

                if(!is_penetrate&&boundschecked == false){
                    // Only when the angle came from the fallback estimate. With an
                    // armor-to-penetration ratio of 1.5 this ricochets when the random draw is
                    // below 0.7.
                    if(target_armor/penetration_ - Math.random()>0.8f)Ricochet = true;
                }

                // Penetration of at least three times the unscaled armor cancels every ricochet
                // rule above.
                if(3*target_armor_ - penetration_<=0)Ricochet = false;

                if(Ricochet){
                    // A fading round produces no ricochet, no particles and no sound.
                    if(projectile.isFading())return;
                    Vector2f spawnLoc = new Vector2f();

                    // Ids shorter than three characters would make substring throw.
                    String weapon_name2 = weapon_name.substring(0,weapon_name.length() - 3)+RicochetString;

                    // The ricochet is owned by the hit ship, leaves along the reflection angle
                    // with that ship's velocity, and deals a tenth of its damage under the
                    // CTBAPDamage modifier key.
                    DamagingProjectileAPI proj  = ((DamagingProjectileAPI)engine.spawnProjectile(enemyship,projectile.getWeapon(),weapon_name2,thisProjLoc,ReflectionAngle,enemyship.getVelocity()));
                    proj.getDamage().getModifier().modifyMult("CTBAPDamage", 0.1f);

                    vel.scale(0.45f);

                    float speed = projectile.getVelocity().length();
                    for (int x = 0; x <5 ; x++) {
                        engine.addHitParticle(
                                point,
                                MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007f, speed * 0.17f), MathUtils.getRandomNumberInRange(thisProjFac-180,thisProjFac+180)),
                                (float) Math.random() * 2f + 6f,
                                1f,
                                1.6f,
                                EXPLOSION_COLOR);
                    }

                    Global.getSoundPlayer().playSound("ctb_sound_ricochet",1f, 1f,target.getLocation(), target.getVelocity());
                }else{
                    // A fading round cannot penetrate, so it falls through to the stopped-round
                    // branch.
                    if(projectile.isFading())is_penetrate=false;
                    if(is_penetrate){
                        Global.getSoundPlayer().playSound("hit_solid",1f, 2f,target.getLocation(), target.getVelocity());

                        String weapon_name2 = weapon_name.substring(0,weapon_name.length() - 3)+RicochetString;
                        float damage2 = projectile.getDamageAmount()*(float) OnhitDamage.get(weapon_size);
                        // Lies between 0 and 1: equal penetration and effective armor give 0.5,
                        // and thicker armor slows the follow-up more.
                        float speedMulti = (penetration_ / (penetration_+target_armor));

                        // Hands the follow-up projectile's id, position, velocity and facing to
                        // the combat data plugin, with the per-size P_Delay delay and the speed
                        // factor.
                        CjyToolClass.getCombatDataPlugin().addProjSpawner(projectile.getSource(),projectile.getWeapon(), weapon_name2,thisProjLoc, thisProjVel,thisProjFac, enemyship.getVelocity(),(float)P_Delay.get(weapon_size),speedMulti,null);


                        // On a critical, the amount is halved and applied once as HE and once as
                        // kinetic, so the total is unchanged but split across two types.
                        if(critical_damage){
                            damage2*=0.5f;
                            engine.applyDamage(target, point, damage2, DamageType.HIGH_EXPLOSIVE,0,false,true,projectile.getSource());
                        }
                        engine.applyDamage(target, point, damage2, DamageType.KINETIC,0,false,true,projectile.getSource());


                        float speed = projectile.getVelocity().length()*0.2f;
                        // Runs for x = 0 to 4, so five particles.
                        for (int x = 0; x <4.5 ; x++) {
                            engine.addHitParticle(
                                    point,
                                    MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007f, speed * 0.17f), MathUtils.getRandomNumberInRange(thisProjFac-180,thisProjFac+180)),
                                    (float) Math.random() * 2f + 6f,
                                    1f,
                                    1.6f,
                                    Pene_COLOR);
                        }
                    }else{

                        float damage = projectile.getDamageAmount()*(float) OnhitDamage.get(weapon_size);

                        // A stopped round deals twice the on-hit amount as HE plus twice again as
                        // damage2type.
                        engine.applyDamage(target, point, 2f * damage, DamageType.HIGH_EXPLOSIVE,0,false,true,projectile.getSource());
                        engine.applyDamage(target, point, 2f * damage, damage2type,0,false,true,projectile.getSource());

                        if(critical_damage){
                            vel.scale(0.45f);
                            // Explosion size scales with six times the projectile's damage amount
                            // and drifts at 45% of the target's velocity.
                            engine.spawnExplosion(point,vel,PARTICLE_COLOR,projectile.getDamageAmount()*6f,1.5f);
                        }

                        Global.getSoundPlayer().playSound("hit_heavy",1f, 1.5f,target.getLocation(), target.getVelocity());

                        float speed = projectile.getVelocity().length();
                        for (int x = 0; x < NUM_PARTICLES; x++) {
                            engine.addHitParticle(
                                    point,
                                    MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007f, speed * 0.17f), MathUtils.getRandomNumberInRange(thisProjFac-180,thisProjFac+180)),
                                    (float) Math.random() * 2f + 6f,
                                    1f,
                                    1.6f,
                                    PARTICLE_COLOR);
                        }
                    }


                }
            }
        }else{

            WeaponAPI.WeaponSize weapon_size = projectile.getWeapon().getSize();
            // The shield-side damage uses the per-size OnhitShieldDamage multiplier.
            float damage = projectile.getDamageAmount()*(float) OnhitShieldDamage.get(weapon_size);

            // Unlike the hull-side calls, the soft-flux flag is false here.
            engine.applyDamage(target, point, damage, DamageType.KINETIC,0,false,false,projectile.getSource());
        }
    }

    // estimates the armor surface angle from where the hit lies relative to the ship's facing
    public float CaculateAngle(float shipFacing,float TargrtToProjAngle,float ang,float ang2){
        // AngleX is the unsigned offset of the hit direction from the ship's facing; sign
        // remembers the side.
        float AngleX = CjyToolClass.normalizeAngle(shipFacing-TargrtToProjAngle);
        float sign ;

        if(AngleX<0) {
            sign=-1;
            AngleX = - AngleX;
        }else{
            sign=1;
        }

        float finalAngle;
        // With facing 0, a hit dead ahead gives 90, a broadside hit gives 0 and a hit from behind
        // gives -90. So the surface runs across the hull at the nose and tail, along it at the
        // sides, and linearly in between; ang scales the front half and ang2 the rear.
        if(AngleX>90) {
            finalAngle = shipFacing + sign * (90-AngleX)/90f * ang2;
        }else {
            finalAngle = shipFacing + sign * (90-AngleX)/90f * ang;
        }

        return CjyToolClass.normalizeAngle(finalAngle);
    }

    /**
     * Returns where the projectile would be after delay seconds at its current velocity.
     */
    public Vector2f HEPoint(Vector2f ProjVel,Vector2f ProjLoc,float delay){
        return MathUtils.getPointOnCircumference(ProjLoc, ProjVel.length() * delay, VectorUtils.getFacing(ProjVel));
    }

}
