// Stand-in for the game's mod manager: says which mods are on; the host turns them on from mod_info.json and its command line.
package com.fs.starfarer.api;

import java.util.HashSet;
import java.util.Set;

public class ModManagerAPI {
    private final Set<String> enabled = new HashSet<>();

    public boolean isModEnabled(String id) {
        return enabled.contains(id);
    }

    /** Host side. */
    public void setModEnabled(String id, boolean on) {
        if (on) enabled.add(id);
        else enabled.remove(id);
    }
}
