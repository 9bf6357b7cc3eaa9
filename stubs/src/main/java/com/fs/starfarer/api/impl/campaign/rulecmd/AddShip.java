// Stand-in for the game's AddShip: the line a dialog shows when the player gains a ship.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class AddShip {
    public static void addShipGainText(FleetMemberAPI member, TextPanelAPI text) {
        text.addPara("Gained " + member.getShipName());
    }
}
