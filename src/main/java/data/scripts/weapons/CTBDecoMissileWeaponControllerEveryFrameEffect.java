/*
 * Looks up, once per instance, the deco weapon controller for this weapon from the combat data
 * plugin, passing true. While the lookup returns null it is retried on each unpaused frame with a
 * live ship; once a controller is found, advance does nothing more.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBDecoMissileWeaponControllerEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    private final float ratemulti;
    private final boolean fullreload;
    private final float cargovaluemulti;

    public CTBDecoMissileWeaponControllerEveryFrameEffect(){
        ratemulti = 1f;
        fullreload = true;
        cargovaluemulti = 1f;
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        if (!weapon.getShip().isAlive()) {
            return;
        }

        if (Controller==null) registWeapon(weapon);
    }

    /**
     * Stays null until the combat data plugin returns a controller, which stops further lookups.
     */
    private CTBCombatDataPlugin.CTBDecoWeaponController Controller = null;
    void registWeapon(WeaponAPI weapon){
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Controller = dataplugin.getDecoWeaponController(weapon,true);
    }
}
