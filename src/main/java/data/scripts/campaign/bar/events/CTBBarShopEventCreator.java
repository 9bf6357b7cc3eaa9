/*
 * Supplies CTBBarShopEvent bar events with frequency weight 25, marked as priority, each active
 * for a random 365 to 380 days with no timeout afterwards.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;

public class CTBBarShopEventCreator extends BaseBarEventCreator {

    @Override
    public PortsideBarEvent createBarEvent() {
        return new CTBBarShopEvent();
    }

    @Override
    public float getBarEventFrequencyWeight() {
        return 25;
    }

    public boolean isPriority() {
        return true;
    }

    @Override
    public float getBarEventActiveDuration() {
        // With Math.random 0.2, this gives 365 + 3 = 368 days.
        return 365f + (float) Math.random() * 15f;
    }

    @Override
    public float getBarEventTimeoutDuration() {
        return 0f;
    }
}
