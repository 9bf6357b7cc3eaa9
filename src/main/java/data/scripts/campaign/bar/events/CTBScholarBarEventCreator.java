/*
 * Supplies CTBScholarBarEvent as a priority bar event, available for a random 15 to 30 days.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;

public class CTBScholarBarEventCreator extends BaseBarEventCreator {
    public PortsideBarEvent createBarEvent() {
        return new CTBScholarBarEvent();
    }

    @Override
    public boolean isPriority() {
        return true;
    }

    @Override
    public float getBarEventActiveDuration() {
        // Math.random() is in [0,1), so the result is in [15, 30); e.g. 0.4 gives 21 days.
        return 15f + (float)Math.random() * 15f;
    }

    @Override
    public float getBarEventTimeoutDuration() {
        return 0f;
    }

    @Override
    public float getBarEventAcceptedTimeoutDuration() {
        // Very long timeout after acceptance, so an accepted event practically never returns.
        return 10000000000f;
    }

    @Override
    public float getBarEventFrequencyWeight() {
        // Zero weight once CTBScholarBarEvent reports finished, so it is no longer picked.
        if (CTBScholarBarEvent.isFinished()) return 0;
        return super.getBarEventFrequencyWeight();
    }
}
