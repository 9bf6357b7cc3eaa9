/*
 * Links a follower weapon to its deco weapon controller and runs the inherited reload logic each
 * frame. registWeapon fetches the controller with false and, when one exists, registers this
 * weapon with it. advance retries that lookup on each unpaused frame until a controller is found,
 * then calls advanceAlt with this class's fixed rate and cargo value multipliers.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBDecoMissileWeaponFollowerEveryFrameEffect extends CTBBaseReloadSystemEveryFrameEffect {
    private final float ratemulti;
    private final boolean fullreload;
    private final float cargovaluemulti;

    public CTBDecoMissileWeaponFollowerEveryFrameEffect(){
        super();
        ratemulti = 1f;
        fullreload = true;
        cargovaluemulti = 1f;
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) {
            return;
        }
        if (!weapon.getShip().isAlive()) {
            return;
        }

        // Registration with the controller happens once, on the first frame a controller is
        // returned.
        if (Controller==null) registWeapon(weapon);

        advanceAlt(engine,weapon,amount,null,true,ratemulti,false,cargovaluemulti);
    }

    private CTBCombatDataPlugin.CTBDecoWeaponController Controller = null;
    void registWeapon(WeaponAPI weapon){
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        Controller = dataplugin.getDecoWeaponController(weapon,false);
        if  (Controller!=null){
            Controller.regist(weapon);
        }
    }
}
