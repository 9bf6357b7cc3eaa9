// Stand-in for the game's BeamEffectPlugin: a beam weapon's beamEffect, run every frame the beam fires.
package com.fs.starfarer.api.combat;

public interface BeamEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, BeamAPI beam);
}
