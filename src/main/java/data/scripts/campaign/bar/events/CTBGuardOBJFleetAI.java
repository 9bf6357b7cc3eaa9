/*
 * Keeps a campaign fleet aggressively orbiting a target entity and pulls it back when it strays
 * more than 3000 units away. Once the target is gone and the player fleet is over 6000 units off,
 * the fleet despawns.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseAssignmentAI;

import org.lazywizard.lazylib.MathUtils;

public class CTBGuardOBJFleetAI extends BaseAssignmentAI {

    private SectorEntityToken toGuard;
    private boolean isReturning = false;

    /**
     * The target is stored before giveInitialAssignments, because pickNext orbits it straight
     * away.
     */
    public CTBGuardOBJFleetAI(CampaignFleetAPI fleet,SectorEntityToken target) {
        this.fleet = fleet;
        toGuard = target;
        giveInitialAssignments();
    }

    @Override
    protected void giveInitialAssignments() {
        pickNext();
    }

    @Override
    protected void pickNext() {
        // Orbits the target aggressively for a duration of 100.
        fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, toGuard, 100);
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
        // Strayed too far from the guarded object while orbiting it: head back.
        if (toGuard != null && (MathUtils.getDistance(toGuard.getLocation(), fleet.getLocation()) > 3000) && fleet.getCurrentAssignment().getAssignment() == FleetAssignment.ORBIT_AGGRESSIVE) {
            // Clearing first leaves the 9999-duration orbit as the fleet's only assignment.
            fleet.clearAssignments();
            fleet.addAssignmentAtStart(FleetAssignment.ORBIT_AGGRESSIVE,toGuard,9999,null);
        }
        // Nothing left to guard: despawn once out of the player's sight.
        if (toGuard==null || !toGuard.isAlive()) {
            if (MathUtils.getDistance(Global.getSector().getPlayerFleet().getLocation(), fleet.getLocation()) > 6000) {
                fleet.despawn();
            }
        }
    }
}
