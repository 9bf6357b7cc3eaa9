// Stand-in for the game's ability: one of a fleet's abilities (transponder, emergency burn, ...), on or off.
package com.fs.starfarer.api.characters;

public class AbilityPlugin {
    private final String id;
    private boolean active;

    /** Host side: see CampaignFleetAPI.addAbility. */
    public AbilityPlugin(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
