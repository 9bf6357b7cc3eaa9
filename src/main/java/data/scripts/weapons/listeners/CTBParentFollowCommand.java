/*
 * Keeps one ship with a parent ship by reissuing fleet assignments on a slow cycle. advance builds
 * up frame time and, once 60 seconds have passed, resets the timer and checks distances. A ship
 * more than 4000 units from the parent gets a LIGHT_ESCORT on it. A nearer ship gets an ENGAGE on
 * the parent's live target when that target is within 2000 units of the parent. No orders are
 * issued during full assault or full retreat, and the listener removes itself once the ship or
 * parent is dead or the parent is null.
 */
package data.scripts.weapons.listeners;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatAssignmentType;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI.AssignmentInfo;
import com.fs.starfarer.api.combat.CombatTaskManagerAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import data.libs.CjyToolClass;

public class CTBParentFollowCommand implements AdvanceableListener {
    final ShipAPI ship;
    final ShipAPI parent;

    public CTBParentFollowCommand(ShipAPI ship, ShipAPI parent) {
        this.ship = ship;
        this.parent = parent;
    }

    float timer = 0f;

    @Override
    public void advance(float amount) {
        if (!ship.isAlive() || parent == null || !parent.isAlive()) {
            ship.removeListener(this);
            return;
        }
        // The frame that pushes the timer to 60 or more does nothing; the check runs on the
        // following frame.
        if (timer < 60f) timer += amount;
        else {
            CombatEngineAPI engine = Global.getCombatEngine();
            timer = 0f;
            CombatTaskManagerAPI manager = engine.getFleetManager(ship.getOwner()).getTaskManager(false);
            AssignmentInfo assignment = manager.getAssignmentFor(ship);
            if (manager.isFullAssault() || manager.isInFullRetreat()) return;


            ShipAPI target = parent.getShipTarget();
            // Default above the 2000-unit threshold, so with no live target the ENGAGE branch
            // can't fire, and target is non-null wherever it does.
            float targetDist = 5000f * 5000f;
            if (target != null && target.isAlive()) {
                targetDist = CjyToolClass.getDistanceSquared(parent.getLocation(), target.getLocation());
            }
            float dist = CjyToolClass.getDistanceSquared(parent.getLocation(), ship.getLocation());

            if (dist > (4000f * 4000f)) {
                // Only an unassigned ship or one set to ENGAGE is pulled back; any other order is
                // left as is.
                if (assignment != null && assignment.getType() != CombatAssignmentType.ENGAGE) return;
                DeployedFleetMemberAPI leader = engine.getFleetManager(ship.getOwner()).getDeployedFleetMember(parent);
                AssignmentInfo info;
                info = manager.createAssignment(CombatAssignmentType.LIGHT_ESCORT, leader, false);
                manager.giveAssignment(engine.getFleetManager(ship.getOwner()).getDeployedFleetMember(ship), info, false);
            } else {
                if (targetDist < 2000f * 2000f && (assignment == null || assignment.getType() == CombatAssignmentType.LIGHT_ESCORT)) {
                    DeployedFleetMemberAPI targetMember = engine.getFleetManager(target.getOwner()).getDeployedFleetMember(target);
                    AssignmentInfo info;
                    info = manager.createAssignment(CombatAssignmentType.ENGAGE, targetMember, false);
                    manager.giveAssignment(engine.getFleetManager(ship.getOwner()).getDeployedFleetMember(ship), info, false);
                }
            }
        }
    }
}
