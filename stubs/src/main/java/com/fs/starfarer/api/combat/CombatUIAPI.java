// Stand-in for the game's combat UI: shows nothing (the battle log's messages are kept nowhere).
package com.fs.starfarer.api.combat;

public class CombatUIAPI {
    /** One line of the log: text, colours and entities in order; importance is 1 for the most. */
    public void addMessage(int importance, Object... args) {
    }
}
