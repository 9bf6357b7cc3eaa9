/*
 * Animates a revolver-style weapon by pausing its sprite animation and choosing the frame every
 * frame. After ammo rises, a reload sequence plays for half a second; during cooldown, the frames
 * advance with cooldown progress. While reloading or in cooldown, the ammo tracker's reload
 * progress is held at 0, and firing is blocked during reload and at zero ammo. An empty latch,
 * cleared only by AIFireHelper, stops an AI-controlled or unselected weapon from firing again
 * after running dry until it holds enough ammo for its target.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;

import data.libs.CjyToolClass;

public class CTBRevolverWeaponEffect implements EveryFrameWeaponEffectPlugin {
    /**
     * Animation frame index; it keeps its last value when neither reload nor cooldown is running.
     */
    private int current = 0;
    /**
     * Ammo seen on the previous frame; a rise means a reload arrived.
     */
    private int lastAmmo = -1;
    /**
     * Reload animation timer, set to 1 and drained at reloadRate per second, so it runs 0.5 s.
     */
    private float reloading = 0;
    private static final float reloadRate = 2;
    private boolean init = false;
    private static final int frame0 = 1;
    private static final int frame1 = 4;
    /**
     * Latched at zero ammo and released only when AIFireHelper returns true.
     */
    private boolean empty = false;
    /**
     * Limits the rotation sound to one play for each pass above frame0.
     */
    private boolean playSound=false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        // Seeds lastAmmo on the first call so the starting ammo is not taken as a reload.
        if (!init) {
            init = true;
            lastAmmo = weapon.getAmmo();
        }
        if (weapon.getAnimation() == null) return;

        if (weapon.getAmmo() > lastAmmo) reloading = 1;

        if (weapon.getAmmo() == 0){
            weapon.setForceNoFireOneFrame(true);
        }
        if (weapon.isDisabled()){
            weapon.getAmmoTracker().setReloadProgress(0);
        }

        if (reloading > 0) {
            weapon.getAmmoTracker().setReloadProgress(0);
            weapon.setForceNoFireOneFrame(true);
            reloading -= reloadRate * amount;
            // Counts down from min(5, 4) = 4 to 0; for example, reloading 0.5 shows frame 2.
            current=(int) Math.min(reloading*5,frame1);
        } else {
            float remaining = weapon.getCooldownRemaining();
            if (remaining>0) {
                weapon.getAmmoTracker().setReloadProgress(0);
                // Frames follow cooldown progress p as (int)(p*6): p 0.5 gives frame 3, while p
                // 0.9 gives 5, which wraps to frame0.
                float reloadProgress = 1-(remaining / weapon.getCooldown());
                current=(int)(reloadProgress * (frame1 + 2));
                if (current >= frame1 + 1) current = frame0;
            }
        }

        lastAmmo = weapon.getAmmo();

        weapon.getAnimation().pause();
        weapon.getAnimation().setFrame(current);

        // The first frame past frame0 picks the clip: frame 2 plays the first sound, and any
        // higher frame plays the second.
        if (current>frame0){
            if (!playSound){
                playSound=true;
                Global.getSoundPlayer().playSound(current==frame0+1?"ctb_revolve_sound":"ctb_revolve_sound2", 1, 1, weapon.getLocation(), weapon.getShip().getVelocity());
            }
        }else playSound=false ;


        if (AIFireHelper(weapon)) empty = false;

        if (weapon.getAmmo() == 0) empty = true;

        //AI控制，或玩家选中了其他武器组时，空仓后不开火
        if ((weapon.getShip().getShipAI() != null || (weapon.getShip().getSelectedGroupAPI() != null &&
                !weapon.getShip().getSelectedGroupAPI().getWeaponsCopy().contains(weapon))) && empty){
            weapon.setForceNoFireOneFrame(true);
        }
    }

    /**
     * Decides whether the weapon holds enough ammo to be worth firing. Full ammo always passes. A
     * weapon whose group is the selected group passes only without ship AI, and one in no group
     * passes. With no autofire plugin or no target it fails. Otherwise the shots needed are target
     * hull over per-shot damage (burst damage for beams), capped at max ammo. They are further
     * capped by the shots needed to fill the target's remaining flux when the helper reports its
     * shield on and in arc.
     */
    public static boolean AIFireHelper(WeaponAPI weapon) {
        if (weapon.getAmmo() == weapon.getMaxAmmo()) return true;

        if (weapon.getShip().getSelectedGroupAPI() == weapon.getShip().getWeaponGroupFor(weapon)) {
            return weapon.getShip().getShipAI() == null;
        }

        WeaponGroupAPI group=weapon.getShip().getWeaponGroupFor(weapon);
        if (group==null){
            //不在一个武器组里，那就不管了
            return true;
        }
        AutofireAIPlugin ai=group.getAutofirePlugin(weapon);
        if (ai==null){
            //不是自动开火，那也不管了
            return false;
        }
        ShipAPI target=ai.getTargetShip();
        if (target==null){
            //没有目标
            return false;
        }

        float modifier=weapon.isBeam()?weapon.getDerivedStats().getBurstDamage():weapon.getDerivedStats().getDamagePerShot();
        // Example: hull 1000 at 200 per shot with max ammo 6 needs 5 shots; a facing shield with
        // 600 flux room and shield mult 1 cuts that to 3.
        int needToFire=(int) Math.min(weapon.getMaxAmmo(),target.getHitpoints()/modifier);

        if (CjyToolClass.isTargetShieldOnAndInArc(target,weapon.getLocation(),10f)){
            float fluxNeed=target.getFluxTracker().getMaxFlux()-target.getCurrFlux();
            needToFire = (int) Math.min(needToFire,
                    fluxNeed / (weapon.getDerivedStats().getDamagePerShot() * weapon.getDamageType().getShieldMult()));
        }

        return weapon.getAmmo() >= needToFire;
    }

}
