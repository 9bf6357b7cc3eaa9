// Stand-in for the game's character data: the player character's abilities (which the player fleet gets) and its memory.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.LinkedHashSet;
import java.util.Set;

public class CharacterDataAPI {
    private final Set<String> abilities = new LinkedHashSet<>();
    private final MemoryAPI memory = new MemoryAPI();

    /** The player has the ability from now on, and the player fleet with it. */
    public void addAbility(String id) {
        abilities.add(id);
        Global.getSector().getPlayerFleet().addAbility(id);
    }

    private String portraitName, name;
    private com.fs.starfarer.api.characters.FullName.Gender gender;

    public void setPortraitName(String portraitName) {
        this.portraitName = portraitName;
    }

    public void setName(String name, com.fs.starfarer.api.characters.FullName.Gender gender) {
        this.name = name;
        this.gender = gender;
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }
}
