// Stand-in for the game's campaign fleet: a sector entity with members, scripts and assignments; it moves toward its current assignment's target.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.ai.FleetAssignmentDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CampaignFleetAPI extends SectorEntityToken {
    /** How far a fleet travels in a day. */
    public static final float TRAVEL_PER_DAY = 1000f;
    private final String factionId;
    private final FleetDataAPI fleetData = new FleetDataAPI();
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final LinkedList<FleetAssignmentDataAPI> assignments = new LinkedList<>();
    private boolean despawning;

    /** Host side: an empty fleet of the faction. */
    public CampaignFleetAPI(String factionId, String name) {
        super(name, name);
        this.factionId = factionId;
    }

    public String getFactionId() {
        return factionId;
    }

    public FleetDataAPI getFleetData() {
        return fleetData;
    }

    /** The first member marked as flagship, or null. */
    public FleetMemberAPI getFlagship() {
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) if (m.isFlagship()) return m;
        return null;
    }

    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays) {
        assignments.addLast(new FleetAssignmentDataAPI(assignment, target, maxDurationInDays, null));
    }

    public void addAssignmentAtStart(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion) {
        assignments.addFirst(new FleetAssignmentDataAPI(assignment, target, maxDurationInDays, onCompletion));
    }

    public void clearAssignments() {
        assignments.clear();
    }

    public FleetAssignmentDataAPI getCurrentAssignment() {
        return assignments.peekFirst();
    }

    /** Leaves its location. */
    public void despawn() {
        despawning = true;
        if (getContainingLocation() != null) getContainingLocation().removeEntity(this);
    }

    public boolean isDespawning() {
        return despawning;
    }

    /** Host side: the scripts run, then the fleet heads for its current assignment's target; a finished assignment runs its completion script. */
    @Override
    void advance(float amount) {
        super.advance(amount);
        for (EveryFrameScript s : new ArrayList<>(scripts)) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
        FleetAssignmentDataAPI a = getCurrentAssignment();
        if (a == null || !isAlive()) return;
        float days = Global.getSector().getClock().convertToDays(amount);
        if (a.getTarget() != null) {
            Vector2f to = Vector2f.sub(a.getTarget().getLocation(), getLocation(), null);
            float step = TRAVEL_PER_DAY * days;
            if (to.length() <= step) getLocation().set(a.getTarget().getLocation());
            else Vector2f.add(getLocation(), (Vector2f) to.scale(step / to.length()), getLocation());
        }
        if (a.advance(days)) {
            assignments.remove(a);
            if (a.getOnCompletion() != null) a.getOnCompletion().run();
        }
    }
}
