/*
 * Handles an erosion projectile's hit. It passes the impact to the ball AI tied to the firing ship
 * and weapon slot, adds a small energy hit on shields, and may spawn a shield-piercing EMP arc. A
 * hit on a ship carrying the CTBShieldModuleMod hull mod is first moved to that ship's parent
 * station, so all three effects use the station.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.libs.CjyToolClass;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBErosionOnhitPlugin implements OnHitEffectPlugin
{

	public void onHit(DamagingProjectileAPI projectile,CombatEntityAPI target,Vector2f point,boolean shieldHit,ApplyDamageResultAPI ApplyDamageResult,CombatEngineAPI engine)
	{
		
        if(target instanceof ShipAPI){
            if(((ShipAPI)target).getVariant().hasHullMod("CTBShieldModuleMod")){
                target=((ShipAPI)target).getParentStation();
            }
        }
        
        if(projectile.getSource()!=null && projectile.getWeapon()!=null){
            // The key joins the source ship id and the weapon slot id, so each slot of each ship
            // has its own projectile-to-ball-AI map in the shared custom data.
            String k="CTBEroBall"+projectile.getSource().getId()+projectile.getWeapon().getSlot().getId();
            Map<DamagingProjectileAPI,CTBErosionBallAI> dmgmap=(Map<DamagingProjectileAPI,CTBErosionBallAI>) CjyToolClass.getCustomData().get(k);
            // Once the map is found, its key is removed whether or not this projectile has a ball
            // AI, so a later hit from the same slot finds nothing until a map is stored again.
            if(dmgmap!=null){
                CTBErosionBallAI ai=dmgmap.get(projectile);
                if(ai!=null){
                    CTBErosionOnhit.HitMode mode=CTBErosionOnhit.HitMode.ENTITY;
                    if(shieldHit)mode=CTBErosionOnhit.HitMode.SHIELD;
                    // The hit point is turned into an offset from the target by CjyToolClass, so
                    // the ball gets a target-relative position.
                    ai.setNewEntity(target,CjyToolClass.LocationToOffSet(target, point),mode);
                    CjyToolClass.getCustomData().remove(k);
                }else{
                    CjyToolClass.getCustomData().remove(k);
                }
            }
        }
        

        // Shield hits add a fixed 10 energy damage through CjyToolClass, carrying the projectile's
        // source, weapon, facing and velocity.
        if(target!=null && shieldHit)CjyToolClass.ApplyDamageByProjectile(engine, point, 10, DamageType.ENERGY, false, projectile.getSource(), projectile.getWeapon(), projectile.getFacing(), projectile.getVelocity(), 10, true);

        float chance = 0.05f;
        // Arc chance is 5% by default, or 10%, 15% or 20% for the a, b and c erosion projectiles.
        if(projectile.getProjectileSpecId().contains("ctb_erosion_damagea_proj"))chance = 0.10f;
        else if(projectile.getProjectileSpecId().contains("ctb_erosion_damageb_proj"))chance = 0.15f;
        else if(projectile.getProjectileSpecId().contains("ctb_erosion_damagec_proj"))chance = 0.20f;
        // Projectiles from weapons whose id contains ctb_torpedolauncher_fighter never arc, while
        // projectiles with no weapon still may.
        if(Math.random()<chance && (projectile.getWeapon()==null || (projectile.getWeapon()!=null && !projectile.getWeapon().getId().contains("ctb_torpedolauncher_fighter")))){
            // The arc deals the projectile's damage, and its EMP and range scale from the
            // projectile's EMP: 50 EMP gives 1000 EMP and a range of 500.
            engine.spawnEmpArcPierceShields(projectile.getSource(), MathUtils.getRandomPointInCircle(point, 30), target, target, DamageType.ENERGY,
                    projectile.getDamageAmount(),
                    20*projectile.getEmpAmount(),
                    projectile.getEmpAmount()*10,
                    "tachyon_lance_emp_impact", 3f, Color.red, Color.white);
        }
		
	}

}
