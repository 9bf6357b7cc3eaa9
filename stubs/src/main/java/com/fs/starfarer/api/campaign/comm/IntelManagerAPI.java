// Stand-in for the game's intel manager: the intel list.
package com.fs.starfarer.api.campaign.comm;

import java.util.ArrayList;
import java.util.List;

public class IntelManagerAPI {
    private final List<IntelInfoPlugin> intel = new ArrayList<>();

    public void addIntel(IntelInfoPlugin plugin) {
        if (!intel.contains(plugin)) intel.add(plugin);
    }

    public void removeIntel(IntelInfoPlugin plugin) {
        intel.remove(plugin);
    }

    public List<IntelInfoPlugin> getIntel() {
        return new ArrayList<>(intel);
    }
}
