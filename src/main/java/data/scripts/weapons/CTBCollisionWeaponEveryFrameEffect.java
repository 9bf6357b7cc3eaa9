/*
 * Registers the weapon with its ship's CTBCollisionDamageListener on the first frame the ship
 * exists and is alive. The init flag keeps it from registering twice; nothing else happens per
 * frame.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.weapons.listeners.CTBCollisionDamageListener;

public class CTBCollisionWeaponEveryFrameEffect implements EveryFrameWeaponEffectPlugin {

    boolean init = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || weapon.getShip() == null || !weapon.getShip().isAlive()) {
            return;
        }
        if (!init) {
            CTBCollisionDamageListener.getInstance(weapon.getShip()).addWeapon(weapon);
            init = true;
        }
    }


}
