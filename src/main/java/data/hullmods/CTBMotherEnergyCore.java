/*
 * Energy core hull mod that keeps every effect of its parent class, halves overload duration, and
 * fills three tooltip placeholders.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.everyframe.CTBObjRunner;

public class CTBMotherEnergyCore 
	extends CTBEnergyCore
{
	@Override
	public void applyEffectsBeforeShipCreation(
			ShipAPI.HullSize hullSize, 
			MutableShipStatsAPI stats, 
			String id)
    {
		super.applyEffectsBeforeShipCreation(hullSize, stats, id);
		
		// A 0.5 multiplier turns a 10 second overload into 5 seconds.
		stats
			.getOverloadTimeMod()
			.modifyMult(id, 0.5F);
    }
	
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) 
    {
        // Index 0 wording comes from the shared text manager; indices above 2 get null.
        if (index == 0) 
			return CTBObjRunner
				.getInstance()
				.getTextManagerInstance()
				.GenerateRandomTexts("CTBEnergyCore_01", false);
        if (index == 1) return "25%";
        if (index == 2) return "1.5";
		
        return null;
    }
}
