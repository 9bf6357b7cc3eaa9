// Stand-in for the game's EveryFrameWeaponEffectPlugin: a weapon's everyFrameEffect, advanced with its weapon.
package com.fs.starfarer.api.combat;

public interface EveryFrameWeaponEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon);
}
