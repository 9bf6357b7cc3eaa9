// Stand-in for the game's battle objective: a point of the battlefield that one side holds (owner 100 for none); it does not collide.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class BattleObjectiveAPI extends CombatEntityAPI {
    /** Host side: an objective at a point, held by the owner (100 for none); added to the battle with addEntity. */
    public BattleObjectiveAPI(Vector2f location, int owner) {
        this.location.set(location);
        this.owner = owner;
        collisionClass = CollisionClass.NONE;
    }
}
