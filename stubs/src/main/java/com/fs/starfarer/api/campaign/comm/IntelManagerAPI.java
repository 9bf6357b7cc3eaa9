// Stand-in for the game's intel manager: the intel list; an intel added without a timestamp gets the clock's.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;

import java.util.ArrayList;
import java.util.List;

public class IntelManagerAPI {
    private final List<IntelInfoPlugin> intel = new ArrayList<>();

    public void addIntel(IntelInfoPlugin plugin) {
        if (!intel.contains(plugin)) intel.add(plugin);
        if (plugin.getPlayerVisibleTimestamp() == null) plugin.setPlayerVisibleTimestamp(Global.getSector().getClock().getTimestamp());
    }

    /** Adds the intel (once); the stand-in shows no "new intel" note whatever the flag. */
    public void addIntel(IntelInfoPlugin plugin, boolean forceNoMessage) {
        addIntel(plugin);
    }

    /** As above; the note would go to the text panel. */
    public void addIntel(IntelInfoPlugin plugin, boolean forceNoMessage, TextPanelAPI text) {
        addIntel(plugin);
    }

    public void removeIntel(IntelInfoPlugin plugin) {
        intel.remove(plugin);
    }

    public boolean hasIntel(IntelInfoPlugin plugin) {
        return getIntel().contains(plugin);
    }

    public List<IntelInfoPlugin> getIntel() {
        return new ArrayList<>(intel);
    }

    /** The intel items of exactly that class. */
    public List<IntelInfoPlugin> getIntel(Class<?> type) {
        List<IntelInfoPlugin> out = new ArrayList<>();
        for (IntelInfoPlugin i : intel) if (i.getClass() == type) out.add(i);
        return out;
    }

    public boolean hasIntelOfClass(Class<?> type) {
        return !getIntel(type).isEmpty();
    }
}
