// Stand-in for the game's GameState: which screen the game is on.
package com.fs.starfarer.api;

public enum GameState {
    TITLE, CAMPAIGN, COMBAT
}
