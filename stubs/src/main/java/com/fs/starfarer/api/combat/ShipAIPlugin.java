// Stand-in for the game's ShipAIPlugin: the pilot of a ship, advanced every frame.
package com.fs.starfarer.api.combat;

public interface ShipAIPlugin {
    void setDoNotFireDelay(float amount);

    void forceCircumstanceEvaluation();

    void advance(float amount);

    boolean needsRefit();

    ShipwideAIFlags getAIFlags();

    void cancelCurrentManeuver();

    ShipAIConfig getConfig();
}
