// Stand-in for the game's BaseBarEventCreator: creates a bar event, and says how long it stays, how long the bar waits before a new one, and how often it is offered.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;

public abstract class BaseBarEventCreator {
    public abstract PortsideBarEvent createBarEvent();

    /** A priority event is offered whenever it should show; the others are picked among by weight. */
    public boolean isPriority() {
        return false;
    }

    /** Days an event stays at the bar, with its state. */
    public float getBarEventActiveDuration() {
        return 30f;
    }

    /** Days before a new event after one expires. */
    public float getBarEventTimeoutDuration() {
        return 30f;
    }

    /** Days before a new event after an event reported that the player went through it. */
    public float getBarEventAcceptedTimeoutDuration() {
        return getBarEventTimeoutDuration();
    }

    /** The weight of its event when the bar picks among the ones that are not priority; zero: the bar offers no event of this creator. */
    public float getBarEventFrequencyWeight() {
        return 10f;
    }
}
