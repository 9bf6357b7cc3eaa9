// Stand-in for the game's CombatTaskManagerAPI: a side's orders; it keeps the assignment given to each deployed member.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.CombatFleetManagerAPI.AssignmentInfo;

import java.util.HashMap;
import java.util.Map;

public class CombatTaskManagerAPI {
    private final Map<ShipAPI, AssignmentInfo> assignments = new HashMap<>();
    private boolean fullAssault, fullRetreat;

    /** The assignment last given to the ship, or null. */
    public AssignmentInfo getAssignmentFor(ShipAPI ship) {
        return assignments.get(ship);
    }

    public boolean isFullAssault() {
        return fullAssault;
    }

    public boolean isInFullRetreat() {
        return fullRetreat;
    }

    /** An order of the type on the target member; it binds nobody until given. */
    public AssignmentInfo createAssignment(CombatAssignmentType type, DeployedFleetMemberAPI target, boolean useCommandPoint) {
        return new AssignmentInfo(type);
    }

    public void giveAssignment(DeployedFleetMemberAPI member, AssignmentInfo assignment, boolean useCommandPoint) {
        assignments.put(member.getShip(), assignment);
    }

    /** The order a player gives a ship: it retreats, leaving for its side's edge. */
    public void orderRetreat(DeployedFleetMemberAPI member, boolean useCommandPoint, boolean direct) {
        member.getShip().setRetreating(true, direct);
    }
}
