// Stand-in for the game's character data: the player character's memory; the abilities it gets go to the player fleet, its name and portrait are kept nowhere.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public class CharacterDataAPI {
    private final MemoryAPI memory = new MemoryAPI();

    /** The player has the ability from now on, and the player fleet with it. */
    public void addAbility(String id) {
        Global.getSector().getPlayerFleet().addAbility(id);
    }

    public void setPortraitName(String portraitName) {
    }

    public void setName(String name, com.fs.starfarer.api.characters.FullName.Gender gender) {
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }
}
