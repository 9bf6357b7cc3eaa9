// Stand-in for the game's EmpArcEntityAPI: an EMP arc between two points, what it is drawn with and what it hit.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class EmpArcEntityAPI extends CombatEntityAPI {
    private final Vector2f target = new Vector2f();
    private final Color fringe, core;
    private final float thickness;

    /** Host side: an arc from one point to another. */
    EmpArcEntityAPI(Vector2f from, Vector2f to, float thickness, Color fringe, Color core, int owner) {
        location.set(from);
        target.set(to);
        this.thickness = thickness;
        this.fringe = fringe;
        this.core = core;
        this.owner = owner;
        collisionClass = CollisionClass.NONE;
    }
}
