// Stand-in for the game's collision grid: finds the ships in the battle whose circle touches a box.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollisionGridAPI {
    private final CombatEngineAPI engine;

    CollisionGridAPI(CombatEngineAPI engine) {
        this.engine = engine;
    }

    /** The ships whose collision circle reaches into the box of that width and height centred on the point. */
    public Iterator<Object> getCheckIterator(Vector2f loc, float checkWidth, float checkHeight) {
        List<Object> found = new ArrayList<>();
        for (ShipAPI s : engine.getShips()) {
            float r = s.getCollisionRadius();
            if (Math.abs(s.getLocation().x - loc.x) <= checkWidth / 2f + r && Math.abs(s.getLocation().y - loc.y) <= checkHeight / 2f + r) found.add(s);
        }
        return found.iterator();
    }
}
