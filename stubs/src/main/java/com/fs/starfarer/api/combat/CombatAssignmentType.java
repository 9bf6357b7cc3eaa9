// Stand-in for the game's CombatAssignmentType: the kinds of order a side's task manager gives.
package com.fs.starfarer.api.combat;

public enum CombatAssignmentType {
    ENGAGE, LIGHT_ESCORT
}
