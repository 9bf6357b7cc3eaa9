// Stand-in for the game's weapon group spec: one of a variant's weaponGroups (its slots, mode and autofire).
package com.fs.starfarer.api.loading;

import java.util.ArrayList;
import java.util.List;

public class WeaponGroupSpec {
    private final List<String> slots = new ArrayList<>();
    private final WeaponGroupType type;
    private final boolean autofire;

    public WeaponGroupSpec(WeaponGroupType type, boolean autofire) {
        this.type = type;
        this.autofire = autofire;
    }

    public void addSlot(String slotId) {
        slots.add(slotId);
    }

    public List<String> getSlots() {
        return slots;
    }

    public WeaponGroupType getType() {
        return type;
    }

    public boolean isAutofireOnByDefault() {
        return autofire;
    }
}
