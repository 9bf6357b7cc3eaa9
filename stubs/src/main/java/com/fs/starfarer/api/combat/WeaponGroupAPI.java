// Stand-in for the game's weapon group: weapons that fire together, on autofire or not.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.List;

public class WeaponGroupAPI {
    private final List<WeaponAPI> weapons = new ArrayList<>();
    protected boolean autofiring = true;

    public boolean isAutofiring() {
        return autofiring;
    }

    public List<WeaponAPI> getWeaponsCopy() {
        return new ArrayList<>(weapons);
    }

    public void addWeaponAPI(WeaponAPI weapon) {
        weapons.add(weapon);
    }
}
