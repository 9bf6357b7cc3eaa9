// Stand-in for the game's base ability: an ability of a fleet that is on or off, with its spec from data/campaign/abilities.csv.
package com.fs.starfarer.api.impl.campaign.abilities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.loading.AbilitySpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseAbilityPlugin implements AbilityPlugin {
    protected SectorEntityToken entity;
    /** The ability's row; null for an ability the sheet has no row of. */
    protected AbilitySpecAPI spec;
    protected boolean active;

    public void init(String id, SectorEntityToken entity) {
        this.entity = entity;
        spec = Global.getSettings().getAbilitySpec(id);
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /** Usable by a fleet while it is off. */
    public boolean isUsable() {
        return entity != null && !active;
    }

    public void advance(float amount) {
    }

    /** The base tooltip adds nothing. */
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded) {
    }
}
