// Stand-in for the game's character creation data: what a new game starts with (its cargo).
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.CargoAPI;

public class CharacterCreationData {
    private final CargoAPI startingCargo = new CargoAPI();

    public CargoAPI getStartingCargo() {
        return startingCargo;
    }
}
