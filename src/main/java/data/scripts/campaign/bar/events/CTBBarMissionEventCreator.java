/*
 * Supplies CTBBarMissionEvent bar events, marked as priority, each active for a random 15 to 30
 * days with no timeout afterwards.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;

public class CTBBarMissionEventCreator extends BaseBarEventCreator
{

    @Override
    public PortsideBarEvent createBarEvent()
    {
        return new CTBBarMissionEvent();
    }

    public boolean isPriority()
    {
        return true;
    }

    @Override
    public float getBarEventActiveDuration()
    {
        // Math.random is in [0,1), so the result is in [15,30); for example, 0.4 gives 15 + 6 = 21
        // days.
        return 15f + (float) Math.random() * 15f;
    }

    @Override
    public float getBarEventTimeoutDuration()
    {
        return 0;
    }
}
