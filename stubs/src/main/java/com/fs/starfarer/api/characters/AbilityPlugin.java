// Stand-in for the game's ability: one of a fleet's abilities (transponder, emergency burn, ...), on or off; the host makes each from its row in data/campaign/abilities.csv.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface AbilityPlugin {
    /** Host side: the ability of the id, on the fleet (see CampaignFleetAPI.addAbility). */
    void init(String id, SectorEntityToken entity);

    void activate();

    void deactivate();

    boolean isUsable();

    /** Host side: runs each campaign frame with the fleet. */
    void advance(float amount);

    void createTooltip(TooltipMakerAPI tooltip, boolean expanded);
}
