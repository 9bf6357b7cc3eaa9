// Stand-in for the game's RemoveShip: the line a dialog shows when the player loses a ship.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class RemoveShip {
    public static void addShipLossText(FleetMemberAPI member, TextPanelAPI text) {
        text.addPara("Lost " + member.getShipName());
    }
}
