// Stand-in for the game's combat UI: keeps the messages of the battle log, shows nothing.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CombatUIAPI {
    private final List<List<Object>> messages = new ArrayList<>();

    /** One line of the log: text, colours and entities in order; importance is 1 for the most. */
    public void addMessage(int importance, Object... args) {
        messages.add(Arrays.asList(args));
    }
}
