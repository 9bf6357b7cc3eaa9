// Stand-in for the game's BarEventManager: the sector's bar event creators; each keeps one event, with its state, for its active days, then waits its timeout before creating the next.
// A market's bar offers, of the events that should show there and whose creator has a weight, each priority creator's event and each always-show event, and one other picked by its creator's weight (seeded by the market and the day): what the mod's creators and events expect of it (their comments), as the game's own rule isn't in the mod's code.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BarEventManager {
    private static final String KEY = "BarEventManager";
    private final Map<BaseBarEventCreator, Slot> creators = new LinkedHashMap<>();

    private static class Slot {
        PortsideBarEvent event;
        long since;
        float days;
    }

    /** The sector's one manager, kept in its persistent data. */
    public static BarEventManager getInstance() {
        Map<String, Object> data = Global.getSector().getPersistentData();
        if (!data.containsKey(KEY)) data.put(KEY, new BarEventManager());
        return (BarEventManager) data.get(KEY);
    }

    public void addEventCreator(BaseBarEventCreator creator) {
        creators.put(creator, new Slot());
    }

    public boolean hasEventCreator(Class<?> c) {
        for (BaseBarEventCreator creator : creators.keySet()) if (c.isInstance(creator)) return true;
        return false;
    }

    /** Host side: the events offered at the market's bar now, creating those due. */
    public List<PortsideBarEvent> getEventsAt(MarketAPI market) {
        List<PortsideBarEvent> events = new ArrayList<>();
        WeightedRandomPicker<PortsideBarEvent> others = new WeightedRandomPicker<>(new Random(market.getId().hashCode() * 31L + (long) Global.getSector().getClock().getElapsedDaysSince(0)));
        for (Map.Entry<BaseBarEventCreator, Slot> e : creators.entrySet()) {
            BaseBarEventCreator creator = e.getKey();
            Slot slot = e.getValue();
            float elapsed = Global.getSector().getClock().getElapsedDaysSince(slot.since);
            if (slot.event != null && elapsed > slot.days) {
                slot.event = null;
                slot.since = Global.getSector().getClock().getTimestamp();
                slot.days = creator.getBarEventTimeoutDuration();
                elapsed = 0f;
            }
            if (slot.event == null && elapsed >= slot.days) {
                slot.event = creator.createBarEvent();
                slot.since = Global.getSector().getClock().getTimestamp();
                slot.days = creator.getBarEventActiveDuration();
            }
            if (slot.event == null || creator.getBarEventFrequencyWeight() <= 0f || !slot.event.shouldShowAtMarket(market)) continue;
            if (creator.isPriority() || slot.event instanceof BaseBarEventWithPerson && ((BaseBarEventWithPerson) slot.event).isAlwaysShow()) events.add(slot.event);
            else others.add(slot.event, creator.getBarEventFrequencyWeight());
        }
        if (!others.isEmpty()) events.add(others.pick());
        return events;
    }
}
