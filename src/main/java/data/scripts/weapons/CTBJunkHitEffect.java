/*
 * On-hit effect for junk projectiles that picks an impact sound, shoves the target with part of
 * the projectile's momentum, scales damage by closing speed and applies it as kinetic damage.
 * Projectiles whose spec id contains the omega bomb id also burst into random junk fragments
 * through spawnP and the shared weighted picker.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBJunkHitEffect implements OnHitEffectPlugin{
	@Override
	public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
            if(engine == null){
                return;
            }
            if(engine.isPaused()){
                return;
            }

            // Hits on ships with base hull CTBShieldModuleMod count as shield hits; the flag only
            // selects the sound.
            if(target instanceof ShipAPI && !shieldHit && ((ShipAPI)target).getHullSpec().getBaseHullId().contentEquals("CTBShieldModuleMod")){
                shieldHit = true;
            }
            String Soundid;
            if(shieldHit){
               Soundid = "hit_shield_light_gun";
            }else if (target.getCollisionClass()== CollisionClass.ASTEROID){
              Soundid = "collision_asteroids";
            }else if (target instanceof ShipAPI){
              Soundid = "collision_asteroid_ship";
            }else{
              Soundid = "gun_hit_glancing_01";
            }
            Global.getSoundPlayer().playSound(Soundid, 1f, 1f, point, target.getVelocity());

            // The push factor is half the projectile-to-target mass ratio. HitV_, the relative
            // velocity, is taken before the target's velocity changes, so the push does not affect
            // damage.
            float a = projectile.getMass()*0.5f/target.getMass();
            Vector2f targetV = target.getVelocity();
            Vector2f HitV_ = new Vector2f();
            HitV_.setX(targetV.getX()-projectile.getVelocity().getX());
            HitV_.setY(targetV.getY()-projectile.getVelocity().getY());
            // Adds projectile velocity times a to the vector returned by the target's getVelocity,
            // changing that vector in place.
            targetV.setX(targetV.getX()+projectile.getVelocity().getX()*a);
            targetV.setY(targetV.getY()+projectile.getVelocity().getY()*a);
            
            // When the projectile outweighs the target more than twofold, the target's speed is
            // set to the projectile's. For example, mass 100 against 40 gives a = 1.25, so a
            // resting target pushed by (400,0) reaches (500,0) and is then scaled by 400/500 back
            // to (400,0).
            if(a > 1){
                float c = projectile.getVelocity().length()/targetV.length();
                targetV.setX(targetV.getX()*c);
                targetV.setY(targetV.getY()*c);
            }
            // Damage grows with closing speed: 50 base damage at a relative speed of 300 gives 50
            // × 6 = 300.
            float damage = projectile.getDamageAmount()*(HitV_.length()*0.02f);
            float maxnum = 5;
            float min = 5;
            // Missiles take 100 times the damage and produce fewer fragments.
            if(target instanceof MissileAPI){
                damage*=100f;
                maxnum = 4;
                min = 1;
            }

            
            if(projectile.getProjectileSpecId().contains("ctb_junkomegabomb_proj")){
                // Fragment count is 5 to 9 normally and 1 to 4 when the target is a missile.
                int count = (int) Math.floor(Math.random()*maxnum+min);
                for(int i = 0;i < count;i++){
                    // Each fragment leaves within 30 degrees either side of the projectile's
                    // heading.
                    float b = (float) (Math.random() - 0.5)*60;
                    CombatEntityAPI p = spawnP(engine, junckPicker.pick(), b, projectile.getSource(),projectile);
                    Vector2f vel = new Vector2f(p.getVelocity());
                    vel.scale(0.2f);
                    engine.addHitParticle(point, vel, (float) Math.random() *5+3, 2, Color.white);
                }
            }
            // Sparks fly in any direction at 0.7% to 17% of the closing speed.
            engine.addHitParticle(point, MathUtils.getPointOnCircumference(null,MathUtils.getRandomNumberInRange(HitV_.length()*0.007f,HitV_.length()*0.17f), MathUtils.getRandomNumberInRange(projectile.getFacing()-180, projectile.getFacing()+180)), (float) Math.random() * 2 + 6, 1f, 1.6f,new Color(255,220,28,200));

            engine.applyDamage(target, point, damage, DamageType.KINETIC, 0,false,false,projectile.getSource());
	}

        private CombatEntityAPI spawnP(CombatEngineAPI engine, String weaponid, float facing, ShipAPI ship, DamagingProjectileAPI missile) {
            // Vector2f.scale works in place, so each fragment also slows the parent projectile by
            // 20%, and successive fragments launch at 0.8, 0.64 and 0.512 of its first speed. The
            // cast requires every picked id to fire missiles.
            MissileAPI proj = (MissileAPI) engine.spawnProjectile(ship, missile.getWeapon(),
                    weaponid,
                    missile.getLocation(),
                    VectorUtils.getFacing(missile.getVelocity()) + facing,
                    (Vector2f)missile.getVelocity().scale(0.8f));
            // Shifts the fragment's flight time by a random amount from -1 to +1 seconds, so
            // fragments do not all share the same flight time.
            float time = proj.getFlightTime();
            float b = (float) Math.random()*2-1;
            proj.setFlightTime(time + b);
            return proj;
        }

        /**
         * Shared across all hits; the first id has weight 5 of 10, so it supplies half of all
         * fragments, and each other id supplies 10%.
         */
        public static final WeightedRandomPicker<String> junckPicker = new WeightedRandomPicker();
        static {
            junckPicker.add("ctb_junklauncher_small",5);
            junckPicker.add("ctb_junklauncher_small2",1);
            junckPicker.add("ctb_junklauncher_small3",1);
            junckPicker.add("ctb_junklauncher_small4",1);
            junckPicker.add("ctb_junklauncher_small5",1);
            junckPicker.add("ctb_junklauncher_small6",1);
        }
}
