// Stand-in for the game's fleet action text provider: gives the text shown for what a fleet is doing.
package com.fs.starfarer.api.campaign;

public interface FleetActionTextProvider {
    String getActionText(CampaignFleetAPI fleet);
}
