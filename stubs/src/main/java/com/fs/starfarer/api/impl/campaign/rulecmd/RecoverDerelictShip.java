// The stand-in's own rule command (the host's recovery of a derelict's ship): "RecoverDerelictShip offer" offers it when the target has a recoverable ship, "RecoverDerelictShip" recovers it.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class RecoverDerelictShip extends BaseCommandPlugin {
    /** The ships of the target's recovery special (which a recoverable derelict carries) join the player's fleet, and the derelict goes. */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        Object special = memoryMap.get("local").get(Misc.SALVAGE_SPECIAL_DATA);
        if (!(special instanceof ShipRecoverySpecial.ShipRecoverySpecialData) || ((ShipRecoverySpecial.ShipRecoverySpecialData) special).ships.isEmpty()) return false;
        if (!params.isEmpty()) {
            dialog.getOptionPanel().addOption("host_recoverDerelictShip", "host_recoverDerelictShip");
            return true;
        }
        for (ShipRecoverySpecial.PerShipData ship : ((ShipRecoverySpecial.ShipRecoverySpecialData) special).ships) {
            FleetMemberAPI member = Global.getSector().getPlayerFleet().getFleetData().addFleetMember(ship.variantId);
            AddShip.addShipGainText(member, dialog.getTextPanel());
        }
        SectorEntityToken target = dialog.getInteractionTarget();
        target.getContainingLocation().removeEntity(target);
        return true;
    }
}
