/*
 * Hull mod that is offered and allowed only on ships whose weapons include one of two listed
 * weapon ids; its description names the CTBLaserTargetingMod hull mod.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.everyframe.CTBObjRunner;

import java.util.HashSet;
import java.util.Set;

public class CTBNoLaserGuide extends BaseHullMod{
	/**
	 * Weapon ids that qualify a ship; isApplicableToShip and getUnapplicableReason both test
	 * against this set.
	 */
	private static final Set<String> weapons=new HashSet<String>();
	static {
		weapons.add("ctb_lgmissile");
		weapons.add("ctb_lgm_pod");
	}
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) {
        return isApplicableToShip(ship);
    }
    
    public boolean isApplicableToShip(ShipAPI ship) {
    	for (WeaponAPI weapon:ship.getAllWeapons()) {
    		if (weapon==null) continue;
    		if (weapons.contains(weapon.getId())) return true;
    	}
        return false;
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
    	for (WeaponAPI weapon:ship.getAllWeapons()) {
    		if (weapon==null) continue;
    		// Mirrors isApplicableToShip: no reason when a listed weapon is present, otherwise a
    		// localized text from the shared text manager.
    		if (weapons.contains(weapon.getId())) return null;
    	}
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_No_Require_Weapon",false);
    }
    
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Description slot 0 shows the display name of the related targeting hull mod.
        if (index==0) return Global.getSettings().getHullModSpec("CTBLaserTargetingMod").getDisplayName();
        return null;
    }
}
