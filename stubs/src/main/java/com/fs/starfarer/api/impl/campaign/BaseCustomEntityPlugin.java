// Stand-in for the game's BaseCustomEntityPlugin: a custom entity plugin that keeps its entity and does nothing of its own each frame.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CustomCampaignEntityPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseCustomEntityPlugin implements CustomCampaignEntityPlugin {
    protected SectorEntityToken entity;

    public void init(SectorEntityToken entity, Object pluginParams) {
        this.entity = entity;
    }

    public void advance(float amount) {
    }

    public void appendToCampaignTooltip(TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level) {
    }

    /** Takes the entity out of its location. */
    public void expire() {
        entity.getContainingLocation().removeEntity(entity);
    }
}
