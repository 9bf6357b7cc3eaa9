/*
 * Animates a rotating ejector part that gates a repair drone launcher on the same ship, moving
 * through four states each frame: IDLE, ACC, FULLSPEED and DONE. The launcher is held from firing
 * until the ejector has spun up, fades out once the launcher's ammo is gone, and then returns to
 * idle to wait for ammo. Sprite alpha and rotation are applied by hand; frames 0, 1 and 2 show the
 * idle, accelerating and full-speed looks, and ships whose hull id contains "ctb_veterinarian" get
 * a resized sprite.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class CTBIceWalkerEjectorEffect implements EveryFrameWeaponEffectPlugin 
{

    boolean init = false;
    boolean noLauncher = false;
    private WeaponAPI launcher = null;
    private Color color;
    private Stats stats = Stats.IDLE;
    private float alpha = 1f;
    private float rotatespeed = 0f;
    
    /**
     * Replaced at init by the weapon's turn rate; the full spin is ten times this, so a turn rate
     * of 30 gives 300° per second.
     */
    private float MAX_ROTATE_SPEED = 10f;

    private enum Stats {
        IDLE,
        ACC,
        FULLSPEED,
        DONE
    }


    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if(weapon.getShip()==null || noLauncher)return;
        // The animation never plays on its own; each state picks its frame directly.
        weapon.getAnimation().pause();
        if(engine==null){
            weapon.getAnimation().setFrame(0);
            return;
        }
        if(engine.isPaused()) {
            return;
        }

        // On init, a ship that already carries a launcher starts at full speed; with no launcher,
        // the plugin logs an error and does nothing from then on.
        if(!init){
            init = true;
            color = weapon.getSprite().getColor();
            MAX_ROTATE_SPEED = weapon.getTurnRate();
            if(weapon.getShip().getHullSpec().getHullId().contains("ctb_veterinarian"))needScale=true;
            for(WeaponAPI weap: weapon.getShip().getAllWeapons()){
                if(weap.getId().equals("ctb_repairlauncher")||weap.getId().equals("ctb_repaircarrier")){
                    launcher = weap;
                    alpha = 1f;
                    stats = Stats.FULLSPEED;
                    weapon.getAnimation().setFrame(2);
                    if(needScale)Scale(weapon);
                    rotatespeed = 10*MAX_ROTATE_SPEED;
                    break;
                }
            }
            if(launcher==null){
                noLauncher = true;
                Global.getLogger(this.getClass()).error("Cannot find Drone launcher");
                return;
            }
        }
        if(!weapon.getShip().isAlive()){
            setAlpha(weapon,0f);
            return;
        }
        // While idle, the launcher's cooldown is held full and firing is blocked every frame until
        // it has ammo.
        if(stats == Stats.IDLE){
            launcher.setRemainingCooldownTo(launcher.getCooldown());
            if(launcher.getAmmo()>0){
                weapon.getAnimation().setFrame(1);
                if(needScale)Scale(weapon);
                stats = Stats.ACC;
            }
            launcher.setForceNoFireOneFrame(true);
        }else if(stats == Stats.ACC){
            if(alpha<1){
                alpha = Math.min(1,alpha+amount*0.1f);
            }
            // The spin rises by MAX_ROTATE_SPEED per second, so reaching ten times that takes
            // about 10 s; the ejector turns the opposite way while speeding up.
            if(rotatespeed < MAX_ROTATE_SPEED*10){
                rotatespeed += amount*MAX_ROTATE_SPEED;
            }else{
                stats = Stats.FULLSPEED;
                // On reaching full speed, alpha drops to 0.25 and the FULLSPEED branch fades it
                // back up over 0.75 s.
                alpha = 0.25f;
                weapon.getAnimation().setFrame(2);
                if(needScale)Scale(weapon);
            }
            launcher.setForceNoFireOneFrame(true);
            weapon.setCurrAngle(weapon.getCurrAngle()-rotatespeed*amount);
            launcher.setRemainingCooldownTo(launcher.getCooldown()*0.5f);
        }else if(stats == Stats.FULLSPEED){
            // Until the fade-in ends, the launcher's cooldown stays pinned at half; after that it
            // can fire freely.
            if(alpha<1){
                alpha = Math.min(1,alpha+amount);
                launcher.setRemainingCooldownTo(launcher.getCooldown()*0.5f);
            }
            weapon.setCurrAngle(weapon.getCurrAngle()+rotatespeed*amount);
            if(launcher.getAmmo()==0){
                stats = Stats.DONE;
            }
        }else{
            // Alpha fades at 1 per second, and the spin slows by one unit per second each second;
            // it returns to idle at alpha 0 even if the spin has not stopped.
            alpha = Math.max(0,alpha-amount);
            if(rotatespeed>0){
                rotatespeed -= amount;
                weapon.setCurrAngle(weapon.getCurrAngle()+rotatespeed*amount);
            }
            if(alpha==0){
                stats = Stats.IDLE;
                rotatespeed = 0f;
                weapon.getAnimation().setFrame(0);
            }
        }
        setAlpha(weapon,alpha);
    }

    private void setAlpha(WeaponAPI weapon,float alpha){
        Color c = Misc.scaleAlpha(color,alpha);
        weapon.getSprite().setColor(c);
    }

    private boolean hasDefScaleData = false;
    private float w = 0;
    private float h = 0;
    boolean needScale=false;
    /**
     * The first call records 95% of the sprite's size; every later call reapplies that size and
     * centres the sprite on it.
     */
    private void Scale(WeaponAPI weapon){
        SpriteAPI sprite = weapon.getSprite();
        if(!hasDefScaleData){
            hasDefScaleData = true;
            float sizeMulti = 0.95f;
            w = sprite.getWidth()*sizeMulti;
            h = sprite.getHeight()*sizeMulti;
        }
        float centerx = w*0.5f;
        float centery = h*0.5f;
        sprite.setCenter(centerx,centery);
        sprite.setWidth(w);
        sprite.setHeight(h);
    }
}
