// Stand-in for the game's weapon group: weapons that fire together, on autofire or not.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.List;

public class WeaponGroupAPI {
    private final List<WeaponAPI> weapons = new ArrayList<>();
    protected boolean autofiring = true;
    protected com.fs.starfarer.api.loading.WeaponGroupType type = com.fs.starfarer.api.loading.WeaponGroupType.LINKED;

    /** Linked (fire together) or alternating. */
    public com.fs.starfarer.api.loading.WeaponGroupType getType() {
        return type;
    }

    public boolean isAutofiring() {
        return autofiring;
    }

    public List<WeaponAPI> getWeaponsCopy() {
        return new ArrayList<>(weapons);
    }

    /** The weapon that fires next when the group is fired: the stand-in's groups fire together, so the first one. */
    public WeaponAPI getActiveWeapon() {
        return weapons.isEmpty() ? null : weapons.get(0);
    }

    public void removeWeaponAPI(WeaponAPI weapon) {
        weapons.remove(weapon);
    }

    /** The autofire AI of a weapon of this group, or null where the host aims it itself. */
    public AutofireAIPlugin getAutofirePlugin(WeaponAPI weapon) {
        return weapons.contains(weapon) ? weapon.getAutofireAI() : null;
    }

    public void addWeaponAPI(WeaponAPI weapon) {
        weapons.add(weapon);
    }
}
