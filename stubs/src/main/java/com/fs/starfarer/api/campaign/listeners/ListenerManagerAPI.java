// Stand-in for the game's listener manager: the sector's registered listeners, found by the kind the host reports to.
package com.fs.starfarer.api.campaign.listeners;

import java.util.ArrayList;
import java.util.List;

public class ListenerManagerAPI {
    private final List<Object> listeners = new ArrayList<>();

    public void addListener(Object listener) {
        addListener(listener, false);
    }

    /** Adds the listener once; whether it is saved with the game (not transient) makes no difference here. */
    public void addListener(Object listener, boolean isTransient) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /** The listeners that are of that kind. */
    public <T> List<T> getListeners(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object l : listeners) if (type.isInstance(l)) out.add(type.cast(l));
        return out;
    }
}
