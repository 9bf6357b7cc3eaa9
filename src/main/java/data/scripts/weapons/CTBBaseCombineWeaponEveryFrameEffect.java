/*
 * Gives burst launchers a shared firing cycle on top of CTBBaseReloadSystemEveryFrameEffect.
 * ReloadCheck runs a small state machine: a charge delay sets ready, each emptied burst clears it,
 * magazine bursts are deducted, and an empty magazine starts a full reload. ShootIfCanShoot relies
 * on ReloadCheck to set ready and refill burstsize_, and it fires one spawnRoc every BurstDelay
 * while ready. spawnRoc spawns one or two projectiles at side offsets, with smoke and sound.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBBaseCombineWeaponEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect  {

    /**
     * Counts down to ready; starting at 0 makes the first ReloadCheck ready at once.
     */
    float chargedown_ = 0f;
    private int burstsize_ = 0;
    boolean first = true;
    boolean out = false;
    /**
     * Magazine left; it is 8 until a full reload sets it to MaxAmmo.
     */
    int maxammo_ = 8;
    final int maxRESET = 8;

    private float ammoreloading_ = 0f;
    private float burstdelay_ = 0f;




    private boolean ready = false;

    public void ShootIfCanShoot(float amount, CombatEngineAPI engine, WeaponAPI weapon,float BurstDelay,float angle_launch,float dis_launch, float angle_proj ,String weaponId, String soundId, boolean twice){
        // ready is changed only by ReloadCheck.
        if(!ready||weapon.isDisabled())return;

        if (engine.isPaused()) {
            return;
        }

        if( !weapon.getShip().isAlive()|| weapon.getShip().getFluxTracker().isOverloadedOrVenting()||weapon.getShip().isPhased()||
                (weapon.getShip().isHoldFire()&&!weapon.isFiring())||weapon.isDisabled()) return;


        // burstdelay_ starts at 0, so the first shot of the first burst fires immediately.
        burstdelay_-=amount;
        if(burstdelay_<=0){
            burstdelay_ = BurstDelay;
            burstsize_--;

            spawnRoc(engine,weapon,twice,angle_launch,dis_launch,angle_proj,weaponId,soundId);

        }
    }



    public void ReloadCheck(float amount, float FullReloadTime, int MaxAmmo, int BurstSize,float ChargeDown){
        // While out, every call only counts down the reload, then restores the magazine.
        if(out){
            if(ammoreloading_>0){
                ammoreloading_-= amount;
            }else{
                maxammo_=MaxAmmo;
                ammoreloading_= FullReloadTime;
                out = false;
            }
            return;
        }

        if(first){
            burstsize_=BurstSize;
            first = false;
        }

        if (!ready) {
            chargedown_-=amount;
            if(chargedown_<=0){
                ready = true;
                chargedown_ = ChargeDown;
            }else {
                return;
            }
        }

        // Example: with the magazine at 8 and BurstSize 4, empty bursts refill it twice (8 to 4 to
        // 0), and the next empty burst starts the full reload.
        if(burstsize_==0){
            ready=false;
            if(maxammo_<=0){
                out = true;
                ammoreloading_ = FullReloadTime;
                return;
            }
            burstsize_ = BurstSize;
            maxammo_-=BurstSize;
        }
    }

    public void spawnRoc(CombatEngineAPI engine,WeaponAPI weapon,boolean twice,float angle_launch,float dis_launch,float angle_proj,String weaponid,String soundid){
        int count = 1;
        float facing = weapon.getCurrAngle();
        if(twice)count=2;

            // alternates launch side between shots
            int side = 1;

            for (int i = 0; i < count; i++) {
            Vector2f loc;
            // ctb_cannon_SL always launches from the same side, though its projectile facing still
            // alternates.
            if(weapon.getId().equals("ctb_cannon_SL")){
                loc = MathUtils.getPoint(weapon.getLocation(),dis_launch, facing+(-1f*angle_launch));
            }else{
                loc = MathUtils.getPoint(weapon.getLocation(), dis_launch, facing + (side * angle_launch));
            }

            DamagingProjectileAPI msl = ((DamagingProjectileAPI)engine.spawnProjectile(weapon.getShip(),weapon,weaponid, loc, facing + (side * angle_proj),weapon.getShip().getVelocity()));

            // Smoke drifts at 20% of projectile velocity plus the ship's velocity.
            Vector2f vel = new Vector2f(msl.getVelocity());
            vel.scale(0.2f);
            vel.setX(vel.getX()+weapon.getShip().getVelocity().getX());
            vel.setY(vel.getY()+weapon.getShip().getVelocity().getY());
            engine.addSmokeParticle(loc, vel, 20f, 160f, 1f, new Color(140,140,140,180));

            Global.getSoundPlayer().playSound(soundid, 1f, 0.5f,loc, vel);

            side*=-1;
            }
    }

    public boolean isReady(){
        return ready;
    }




}
