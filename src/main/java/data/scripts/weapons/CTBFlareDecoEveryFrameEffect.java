/*
 * Launches decoy flares from a ship while a CTBBurndrive or CTBBurndriveDeco system is active, or
 * when an incoming hostile missile is on course for the ship. The object also registers itself
 * with CTBCombatEntityChecker as a projectile filter, and its per-projectile advance sets the
 * hasThread flag that the weapon's advance reads to decide whether to fire. Burst size, burst
 * delay and cooldown are copied from the weapon on the first frame with ammo, and timer paces
 * every launch.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatEntityChecker;
import data.scripts.weapons.ai.CTBRadarGuideMissileAI;

import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.VectorUtils;

public class CTBFlareDecoEveryFrameEffect implements EveryFrameWeaponEffectPlugin, CTBCombatEntityChecker.CTBProjFilter
{

    /**
     * timer counts down to the next allowed launch, and burst counts the shots in the current
     * burst.
     */
    private float timer=0;
    private int burst=0,BURST_SIZE=3;
    /**
     * These defaults are replaced from the weapon at init, except SYS_BURST_DELAY, which stays 0.5
     * seconds.
     */
    private float BURST_DELAY=0.2f,SYS_BURST_DELAY=0.5f,FIRE_DELAY=2f;
    private static final Set<String> FIRE_WITH_SYSTEM=new HashSet<String>();
    private boolean init=false;
    
    private WeaponAPI SourceWeapon;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if(engine==null || engine.isPaused() || engine.isCombatOver()) return;
        ShipAPI ship=weapon.getShip();
        // Nothing happens while the ship is dead, a hulk, overloaded or venting, and the timer
        // stays frozen too.
        if(ship==null || !ship.isAlive() || ship.isHulk() || ship.getFluxTracker().isOverloadedOrVenting()) return;

        // The timer runs down before the ammo check, so it keeps counting while ammo is 0.
        if(timer>0)timer-=amount;
        if(weapon.getAmmo()==0)return;

        
        
        // On the first frame with ammo, registration and spec copying happen and launching is
        // skipped for that frame.
        if(!init){
            init=true;
            SourceWeapon=weapon;
            CTBCombatEntityChecker.getInstance().addProjFilter(this);
            BURST_DELAY=weapon.getSpec().getBurstDuration();
            BURST_SIZE=weapon.getSpec().getBurstSize();
            FIRE_DELAY=weapon.getCooldown();
            return;
        }
        

		boolean fire=false;
		boolean systemfire=false;
        // CTBBurndrive launches on its own fixed 0.5 second rhythm. CTBBurndriveDeco uses the
        // burst rhythm and launches only in the IN or ACTIVE state. With neither system active,
        // launching follows the threat flag.
        if(ship.getSystem()!=null && FIRE_WITH_SYSTEM.contains(ship.getSystem().getId()) && ship.getSystem().isActive()){
            fire=true;
            if(!ship.getSystem().getId().contains("CTBBurndriveDeco"))systemfire=true;
            else if(ship.getSystem().getState()!= ShipSystemAPI.SystemState.IN && ship.getSystem().getState()!=ShipSystemAPI.SystemState.ACTIVE) fire=false;
        }else if(hasThread){
            fire=true;
        }

        
        
        if(fire && timer<=0){
            weapon.setAmmo(weapon.getAmmo()-1);
            // The launch direction is the weapon angle plus a random offset within 15 degrees
            // either way.
            float randomAngle=(float) (Math.random()-0.5f)*30f;
            engine.spawnProjectile(ship, weapon, "flarelauncher1", weapon.getLocation(), weapon.getCurrAngle()+randomAngle, ship.getVelocity());
            Global.getSoundPlayer().playSound("launch_flare_1", 1f, 1f, weapon.getLocation(), ship.getVelocity());
            burst+=1;
            // With a burst size of 3, shots one and two wait BURST_DELAY, while shot three resets
            // the count and waits the weapon cooldown. System launches reset the count on every
            // shot.
            if(systemfire){
                burst=0;
                timer=SYS_BURST_DELAY;
            }else{
                if(burst<BURST_SIZE) timer=BURST_DELAY;
                else{
                    burst=0;
                    timer=FIRE_DELAY;
                }
            }
        }
        
    }
    
        static
        {
			FIRE_WITH_SYSTEM.add("CTBBurndrive");
			FIRE_WITH_SYSTEM.add("CTBBurndriveDeco");
        }

        boolean hasThread=false;
        @Override
        public void advance(float ElapsedInLastFrame, DamagingProjectileAPI projectile, boolean isFirstInFrame) {
            if(isFirstInFrame)hasThread=false;
            if(hasThread)return;
            if(SourceWeapon==null || SourceWeapon.getShip()==null || !SourceWeapon.getShip().isAlive()) return;
            if(projectile instanceof MissileAPI){
                MissileAPI missile=(MissileAPI)projectile;
                if(missile.getOwner()==SourceWeapon.getShip().getOwner()) return;
                if(missile.isFlare() || missile.isDecoyFlare()) return;
                // The defaults are 2 seconds and 60 degrees. Heatseekers use 1.5 seconds and 120
                // degrees, and circle-target missiles use 3 seconds and 180 degrees. Missiles and
                // MIRVs use 2.5 seconds and 180 degrees under CTBRadarGuideMissileAI, and 2
                // seconds and 120 degrees otherwise.
                float warningTime=2f,effectAngle=60f;
                
                if(missile.getSpec().getTypeString().equals("HEATSEEKER")){
                    warningTime=1.5f;
                    effectAngle=120f;
                }else if(missile.getSpec().getTypeString().equals("CIRCLE_TARGET")){
                    warningTime=3f;
                    effectAngle=180f;
                }else if(missile.getSpec().getTypeString().equals("MISSILE") || missile.getSpec().getTypeString().equals("MIRV")){
                    if(missile.getMissileAI() instanceof CTBRadarGuideMissileAI){
                        warningTime=2.5f;
                        effectAngle=180f;
                    }else{effectAngle=120f;}
                }
                
                float dist=Misc.getDistance(SourceWeapon.getLocation(), projectile.getLocation());
                float speed=projectile.getVelocity().length();
                // In range means the missile can reach the weapon within the warning time at its
                // current speed; for example, speed 500 and 2 seconds covers 1000 units.
                if(dist<speed*warningTime){//in range?
                    float threatAngle=CjyToolClass.normalizeAngle(VectorUtils.getAngle(SourceWeapon.getLocation(), projectile.getLocation())-SourceWeapon.getCurrAngle());
                    if(Math.abs(threatAngle)<effectAngle){//in angle?
                        // The ship subtends a half-angle of asin(collision radius / distance);
                        // radius 100 at distance 400 gives about 14.5 degrees. The min keeps asin
                        // valid inside the radius, where the angle becomes 90.
                        float angle=(float)Math.abs(Math.toDegrees(Math.asin(Math.min(1f,SourceWeapon.getShip().getCollisionRadius()/dist))));
                        float facing=Math.abs(CjyToolClass.normalizeAngle(VectorUtils.getFacing(projectile.getVelocity())-VectorUtils.getAngle(projectile.getLocation(), SourceWeapon.getShip().getLocation())));
                        // A threat is a missile whose heading lies within that half-angle of the
                        // line to the ship's center.
                        if(facing<angle){
                            hasThread=true;
                        }
                    }
                }
            
                
                
            }
            
        }

        @Override
        public boolean shouldRemove2(float amount) {
            return SourceWeapon==null || SourceWeapon.getShip()==null || !SourceWeapon.getShip().isAlive();
        }

        @Override
        public void Remove2() {
            
        }

}
