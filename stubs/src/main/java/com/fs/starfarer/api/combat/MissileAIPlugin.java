// Stand-in for the game's MissileAIPlugin: the guidance of one missile, advanced by the engine every frame of its flight.
package com.fs.starfarer.api.combat;

public interface MissileAIPlugin {
    void advance(float amount);
}
