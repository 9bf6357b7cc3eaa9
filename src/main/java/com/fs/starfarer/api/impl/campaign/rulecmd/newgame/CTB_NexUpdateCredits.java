/*
 * Rule command used during character creation: it sets the starting credits from a dialog selector
 * and prints the chosen amount in the text panel.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd.newgame;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class CTB_NexUpdateCredits extends BaseCommandPlugin {
	@Override
	public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
		CharacterCreationData data = (CharacterCreationData) memoryMap.get("local").get("$characterData");
		// The float selector value is truncated by the int cast, so 1500.9 becomes 1500.
		int credits = (int) dialog.getOptionPanel().getSelectorValue("ctb_credits");
		// Clearing to zero before adding makes the credits equal the selector value, even if this
		// command runs more than once.
		data.getStartingCargo().getCredits().set(0f);
		data.getStartingCargo().getCredits().add(credits);
		dialog.getTextPanel().addPara(Global.getSettings().getString("ctb_strings", "ctb_credits") + ": " + credits, Misc.getHighlightColor());
		return true;
	}
}
