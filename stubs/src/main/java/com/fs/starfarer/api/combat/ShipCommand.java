// Stand-in for the game's ShipCommand: what a ship's AI or pilot orders for one frame.
package com.fs.starfarer.api.combat;

public enum ShipCommand {
    ACCELERATE, ACCELERATE_BACKWARDS, DECELERATE, STRAFE_LEFT, STRAFE_RIGHT, TURN_LEFT, TURN_RIGHT, FIRE,
    TOGGLE_SHIELD_OR_PHASE_CLOAK, USE_SYSTEM, VENT_FLUX
}
