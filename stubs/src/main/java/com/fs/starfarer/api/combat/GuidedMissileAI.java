// Stand-in for the game's GuidedMissileAI: a missile AI that holds a target others can read or change.
package com.fs.starfarer.api.combat;

public interface GuidedMissileAI {
    CombatEntityAPI getTarget();

    void setTarget(CombatEntityAPI target);
}
