// Stand-in for the game's FogOfWarAPI: what one side can see: its own and neutral entities, anything near one of its living ships, and points revealed this frame.
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.List;

public class FogOfWarAPI {
    /** How far a ship sees, in px. */
    public static final float SIGHT_RANGE = 2500f;
    private final CombatEngineAPI engine;
    private final int side;
    private final List<float[]> revealed = new ArrayList<>();

    FogOfWarAPI(CombatEngineAPI engine, int side) {
        this.engine = engine;
        this.side = side;
    }

    public boolean isVisible(CombatEntityAPI entity) {
        if (entity.getOwner() == side || entity.getOwner() > 1) return true;
        float x = entity.getLocation().x, y = entity.getLocation().y;
        for (float[] r : revealed) {
            float dx = x - r[0], dy = y - r[1];
            if (dx * dx + dy * dy <= r[2] * r[2]) return true;
        }
        for (ShipAPI s : engine.getShips()) {
            if (s.getOwner() != side || !s.isAlive()) continue;
            float dx = x - s.getLocation().x, dy = y - s.getLocation().y;
            float r = SIGHT_RANGE + entity.getCollisionRadius();
            if (dx * dx + dy * dy <= r * r) return true;
        }
        return false;
    }

    /** Lets the side see around a point until the end of the frame. */
    public void revealAroundPoint(Object source, float x, float y, float radius) {
        revealed.add(new float[]{x, y, radius});
    }

    /** Host side: a new frame forgets the revealed points. */
    void advance() {
        revealed.clear();
    }
}
