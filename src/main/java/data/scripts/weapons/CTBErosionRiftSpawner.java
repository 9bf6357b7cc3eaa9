/*
 * Draws an erosion projectile's proximity explosion as a red rift. Its radius comes from the
 * projectile's custom data or its spec id. Spark and distortion effects are then added through
 * BoxUtil when that mod is enabled; otherwise a GraphicsLib distortion is added when
 * CTBModPlugin.hasShaderLib is set. createRiftParams builds the rift settings and, being public
 * static, can be called without an instance.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.impl.combat.RiftCascadeEffect;

import data.scripts.CTBModPlugin;
import data.scripts.weapons.render.CTBNegativeExplosionVisual;

import java.awt.Color;

public class CTBErosionRiftSpawner implements ProximityExplosionEffect
{
    private static final boolean spawnRift=true;
    public void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile)
    {
        float raidus=0f;
        // A stored ExpRaidus value must be an Integer, and the radius becomes six times that
        // value, so 4 gives 24.
        if(originalProjectile.getCustomData().get("ExpRaidus")!=null)raidus=6*((Integer)originalProjectile.getCustomData().get("ExpRaidus"));
        // A missing or zero ExpRaidus falls back to 6, scaled by the first _damageN_ tag found in
        // the spec id, where N runs from 2 to 8. For example, _damage3_ gives 18, and no tag
        // leaves 6.
        if(raidus==0){
            raidus=6f;
            String projId=originalProjectile.getProjectileSpecId();
            if(projId.contains("_damage2_")){raidus*=2f;}
            else if(projId.contains("_damage3_"))raidus*=3f;
            else if(projId.contains("_damage4_"))raidus*=4f;
            else if(projId.contains("_damage5_"))raidus*=5f;
            else if(projId.contains("_damage6_"))raidus*=6f;
            else if(projId.contains("_damage7_"))raidus*=7f;
            else if(projId.contains("_damage8_"))raidus*=8f;
        }

        CTBNegativeExplosionVisual.NEParams p=createRiftParams(Color.RED,raidus);
        // The border is drawn 5 units thinner than the radius, so 18 gives 13 and the default 6
        // gives 1.
        p.thickness=raidus-5f;
        CTBNegativeExplosionVisual.spawnStandardRift(explosion, p);

        // BoxUtil takes precedence when enabled, and the GraphicsLib distortion is used only
        // without it.
        if(Global.getSettings().getModManager().isModEnabled("BoxUtil")){
            CTBBoxUtilAction.CTBRiftSpawner_BoxUtilSpark(raidus, originalProjectile.getLocation());
            CTBBoxUtilAction.CTBRiftSpawner_BoxUtilDistortion(raidus, originalProjectile.getLocation());
        }else{
            if(CTBModPlugin.hasShaderLib){
                CTBGraphicsLibAction.GraphicsLibDistortion(explosion, originalProjectile, raidus);
            }
        }
    }

    /**
     * Only the radius and border color vary; the glow, noise, fade-in, underglow and
     * fx/ctb_ero_exp texture are the same for every caller.
     */
    public static CTBNegativeExplosionVisual.NEParams createRiftParams(Color borderColor, float radius) {
        CTBNegativeExplosionVisual.NEParams p = new CTBNegativeExplosionVisual.NEParams();
        p.hitGlowSizeMult	= 0.75f;
        p.spawnHitGlowAt	= 0f;
        p.noiseMag			= 1f;
        p.fadeIn			= 0.1f;
        p.underglow			= RiftCascadeEffect.EXPLOSION_UNDERCOLOR;
        p.radius			= radius;
        p.color 			= borderColor;
        p.atmosphereTex     = Global.getSettings().getSprite("fx","ctb_ero_exp");
        p.withHitGlow           = true;

        return p;
    }
}
