/*
 * Turns a weapon slot into the aim and trigger for a child module ship, doing nothing until
 * setChildModule supplies the child and its flux need. Each frame the child faces the weapon's
 * angle, and flux above half the child's capacity is shifted onto the parent when it fits. Firing
 * is blocked while the child still lacks room for the flux need. onFire removes the projectile and
 * raises fireCommand, which getFireCommand reports once and clears. On the first active frame,
 * init places the weapon in a weapon group if it has none.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;
import com.fs.starfarer.api.loading.WeaponGroupType;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.G;

import java.util.EnumSet;

public class CTBModuleWeaponController implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin {

    boolean init = false;

    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        if (!hasChild || weapon.isDisabled()) {
            return;
        }
        if (child == null || !child.isAlive()) {
            // A missing or dead child disables the weapon, and the isDisabled check above then
            // ends later frames early.
            weapon.disable(true);
            return;
        }
        if (!init) {
            init(weapon);
            init = true;
        }
        child.setFacing(weapon.getCurrAngle());
        if (child.getFluxLevel() > 0.5) {
            // E.g. max flux 1000 at level 0.7 moves 200 flux to the parent, bringing the child
            // back to half, but only if the parent stays below its own maximum.
            float flux = (child.getFluxLevel() - 0.5f) * child.getMaxFlux();
            if (weapon.getShip().getFluxTracker().getCurrFlux() + flux < weapon.getShip().getMaxFlux()) {
                weapon.getShip().getFluxTracker().increaseFlux(flux, false);
                child.getFluxTracker().decreaseFlux(flux);
            }
            // Checked only while the child is above half, after any transfer.
            if (child.getFluxTracker().getCurrFlux() + fluxNeed > child.getMaxFlux()) {
                weapon.setForceNoFireOneFrame(true);
            }
        }
    }

    boolean fireCommand = false;
    /**
     * One-shot read: true once after each onFire, then false until the weapon fires again.
     */
    public boolean getFireCommand(){
        if(fireCommand){
            fireCommand = false;
            return true;
        }
        return false;
    }

    private ShipAPI child = null;
    float fluxNeed = 0f;
    boolean hasChild = false;
    public void setChildModule(ShipAPI ship, float fluxNeed) {
        hasChild = true;
        child = ship;
        this.fluxNeed = fluxNeed;
    }

    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        engine.removeEntity(projectile);
        fireCommand = true;
    }

    void init(WeaponAPI weapon) {
        if (weapon == null || weapon.getShip() == null || weapon.getShip().isHulk() || weapon.getShip().isShuttlePod() || !weapon.getShip().isAlive()) {
            return;
        }
        Ship ship = (Ship) weapon.getShip();
        // A weapon already in a group is left where it is.
        if (ship.getWeaponGroupFor(weapon) != null) {
            return;
        }
        // With fewer than 7 groups, the weapon joins the first group holding another weapon with
        // this plugin; otherwise a new linked group is added.
        if (ship.getWeaponGroupsCopy().size() < 7) {
            boolean added = false;
            groupLoop:
            for (WeaponGroupAPI group : ship.getWeaponGroupsCopy()) {
                if(added)break;
                for (WeaponAPI w : group.getWeaponsCopy()) {
                    if (w.getEffectPlugin() instanceof CTBModuleWeaponController) {
                        group.addWeaponAPI(weapon);
                        added = true;
                        break groupLoop;
                    }
                }
            }
            if(!added){
                G newGroup = new G();
                newGroup.addWeaponAPI(weapon);
                newGroup.setType(WeaponGroupType.LINKED);
                ship.addGroup(newGroup);
            }
            return;
        }
        // With 7 or more groups, it joins the first group holding a turret-mounted non-missile
        // weapon whose hints pass checkHints. Failing that, its slot id is added to the variant's
        // seventh group spec.
        boolean added = false;
        groupLoop:
        for (WeaponGroupAPI group : ship.getWeaponGroupsCopy()) {
            if(added)break;
            for (WeaponAPI w : group.getWeaponsCopy()) {
                if (checkHints(w) && w.getType() != WeaponAPI.WeaponType.MISSILE && w.getSlot().isTurret()) {
                    group.addWeaponAPI(weapon);
                    added = true;
                    break groupLoop;
                }
            }
        }
        if (!added) {
            WeaponGroupSpec group = (WeaponGroupSpec) ship.getVariant().getWeaponGroups().get(6);
            group.addSlot(weapon.getSlot().getId());
        }
    }

    /**
     * True only when the weapon has none of the listed PD, strike, danger, guidance or aiming
     * hints.
     */
    boolean checkHints(WeaponAPI weapon) {
        EnumSet<WeaponAPI.AIHints> hints = weapon.getSpec().getAIHints();
        return !(hints.contains(WeaponAPI.AIHints.PD) || hints.contains(WeaponAPI.AIHints.PD_ALSO) || hints.contains(WeaponAPI.AIHints.PD_ONLY)
                || hints.contains(WeaponAPI.AIHints.STRIKE) || hints.contains(WeaponAPI.AIHints.DANGEROUS)
                || hints.contains(WeaponAPI.AIHints.GUIDED_POOR) || hints.contains(WeaponAPI.AIHints.DO_NOT_AIM)
                || hints.contains(WeaponAPI.AIHints.HEATSEEKER));
    }
}
