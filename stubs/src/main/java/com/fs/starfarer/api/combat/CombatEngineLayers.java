// Stand-in for the game's CombatEngineLayers: the render layers the mod names.
package com.fs.starfarer.api.combat;

public enum CombatEngineLayers {
    UNDER_SHIPS_LAYER, PHASED_SHIPS_LAYER, FIGHTERS_LAYER, ABOVE_SHIPS_AND_MISSILES_LAYER, ABOVE_PARTICLES_LOWER, ABOVE_PARTICLES
}
