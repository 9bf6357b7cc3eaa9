/*
 * Draws a glow sprite at a weapon's location that brightens with the ship's flux level and turns
 * with the ship, and removes it when the ship is gone or dead. The sprite is created once through
 * the combat data plugin and added to the shared render list. A ship whose custom data holds TRUE
 * under Datakey gets no sprite, and the plugin then stops for good.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBFluxRadiatorLightEffect implements EveryFrameWeaponEffectPlugin
{
	
	boolean init=false;
	private CTBCombatDataPlugin.CTB_RenderData sprite=null;
	boolean done=false;
	public static final String Datakey="CTB_CTBFluxRadiatorLightEffect_KEY";

	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		// done ends all work for a ship flagged under Datakey.
		if(engine==null || done) return;
		if(weapon.getShip() == null || !weapon.getShip().isAlive()){
			if(sprite!=null){
				CjyToolClass.getRenders().remove(sprite);
				sprite=null;
			}
			return;
		}
		if(!init){
			init=true;
			if(Boolean.TRUE.equals(weapon.getShip().getCustomData().get(Datakey))){
				done=true;
				return;
			}
			sprite=CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER,Global.getSettings().getSprite("graphics/ships/ctb_tundrawalker/ctb_tundrawalker_hl01.png"));
			CjyToolClass.getRenders().add(sprite);
		}
		sprite.setLocation(weapon.getLocation().x,weapon.getLocation().y);
		sprite.setFacing(CjyToolClass.normalizeAngle(weapon.getShip().getFacing()-90));
		// Alpha follows the flux level, from 0 at no flux to 1 at full flux.
		sprite.getSprite().setAlphaMult(weapon.getShip().getFluxLevel());
	}

}
