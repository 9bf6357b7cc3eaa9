// Stand-in for the game's BaseBarEventCreator: creates a bar event, and says how long it stays, how long the bar waits before a new one, and how often it is offered.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;

public abstract class BaseBarEventCreator {
    public abstract PortsideBarEvent createBarEvent();

    /** A priority event is offered whenever it should show. */
    public boolean isPriority() {
        return false;
    }

    /** Days an event stays at the bar. */
    public float getBarEventActiveDuration() {
        return 30f;
    }

    /** Days before a new event after one expires. */
    public float getBarEventTimeoutDuration() {
        return 30f;
    }

    /** Days before a new event after the player went through one. */
    public float getBarEventAcceptedTimeoutDuration() {
        return getBarEventTimeoutDuration();
    }

    /** Zero: the bar offers no event of this creator. */
    public float getBarEventFrequencyWeight() {
        return 10f;
    }
}
