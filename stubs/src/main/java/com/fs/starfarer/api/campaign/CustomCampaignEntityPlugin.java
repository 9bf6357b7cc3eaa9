// Stand-in for the game's custom entity plugin: the class named by a custom entity type's pluginClass, advanced with its entity.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface CustomCampaignEntityPlugin {
    void init(SectorEntityToken entity, Object pluginParams);

    void advance(float amount);

    void appendToCampaignTooltip(TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level);
}
