// Stand-in for the game's WeaponBaseRangeModifier: a ship listener that changes its weapons' base range.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public interface WeaponBaseRangeModifier {
    float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon);

    float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon);

    float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon);
}
