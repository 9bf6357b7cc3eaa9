/*
 * On its first unpaused frame, registers the weapon with its ship's ammo-select listener, fetched
 * through getInstance with the create flag set; the init flag keeps this to a single registration.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBWeaponAmmoSelectListener;

public class CTBCannonAmmoSelectWeaponEffect implements EveryFrameWeaponEffectPlugin {

    private boolean init = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;

        if (!init) {
            init = true;

            // 首次运行时向船上的弹药选择监听器注册该武器
            CTBWeaponAmmoSelectListener listener = CTBWeaponAmmoSelectListener.getInstance(weapon.getShip(), true);
            // The null check covers the case where getInstance returns no listener.
            if (listener != null) listener.register(weapon);
        }
    }
}
