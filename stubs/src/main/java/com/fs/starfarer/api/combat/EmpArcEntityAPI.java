// Stand-in for the game's EmpArcEntityAPI: an EMP arc of a side, placed at its start point (drawn nowhere).
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class EmpArcEntityAPI extends CombatEntityAPI {
    /** Host side: an arc from one point to another. */
    EmpArcEntityAPI(Vector2f from, Vector2f to, float thickness, Color fringe, Color core, int owner) {
        location.set(from);
        this.owner = owner;
        collisionClass = CollisionClass.NONE;
    }
}
