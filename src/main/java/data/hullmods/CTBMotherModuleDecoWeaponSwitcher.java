/*
 * Before the ship is built, this hull mod puts a decorative weapon in slot WS 002 to match the
 * weapon in slot WS 001. The decoration is picked from the first weapon's spec, and WS 002 is
 * emptied whenever WS 001 holds nothing.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class CTBMotherModuleDecoWeaponSwitcher 
	extends BaseHullMod 
{
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) 
	{
        ShipVariantAPI var = stats.getVariant();
        String ws1 = var.getWeaponId("WS 001");
		
        if (ws1 != null) 
		{
            String ws2 = "ctb_blade_deco_b";
            WeaponSpecAPI spec = Global.getSettings().getWeaponSpec(ws1);
			
            // Beams are tested before missiles, and any other weapon keeps the b default.
            if (spec.isBeam()) 
				ws2 = "ctb_blade_deco_e";
			else if (spec.getType() == WeaponAPI.WeaponType.MISSILE)
				ws2 = "ctb_blade_deco_m";
			
            // The slot is cleared before adding, so any earlier decoration is replaced.
            var.clearSlot("WS 002");
            var.addWeapon("WS 002", ws2);
        } else var.clearSlot("WS 002");
    }
}
