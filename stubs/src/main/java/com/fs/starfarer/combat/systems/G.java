// Stand-in for the game's internal weapon group class, which the mod creates to add a group to a ship.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.loading.WeaponGroupType;

public class G extends WeaponGroupAPI {
    public G() {
    }

    /** Host side: a group of the variant's spec. */
    public G(WeaponGroupType type, boolean autofire) {
        this.type = type;
        this.autofiring = autofire;
    }

    public void setType(WeaponGroupType type) {
        this.type = type;
    }
}
