// Stand-in for the game's BoundsAPI: a hull's exact outline, a closed chain of segments kept in the ship's own frame and moved into battle coordinates by update.
package com.fs.starfarer.api.combat;

import org.json.JSONArray;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class BoundsAPI {
    private final List<Vector2f> local = new ArrayList<>();
    private final List<SegmentAPI> segments = new ArrayList<>();

    /** Host side: the outline from a hull file's "bounds" list of x, y pairs (x along the facing); the last point joins the first. */
    BoundsAPI(JSONArray points) {
        for (int i = 0; i + 1 < points.length(); i += 2) {
            local.add(new Vector2f((float) points.getDouble(i), (float) points.getDouble(i + 1)));
        }
        for (int i = 0; i < local.size(); i++) segments.add(new SegmentAPI());
        update(new Vector2f(), 0f);
    }

    /** Moves the segments to an entity at location turned to facing (degrees). */
    public void update(Vector2f location, float facing) {
        double a = Math.toRadians(facing);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        for (int i = 0; i < local.size(); i++) {
            Vector2f p = local.get(i), q = local.get((i + 1) % local.size());
            SegmentAPI s = segments.get(i);
            s.p1.set(location.x + p.x * cos - p.y * sin, location.y + p.x * sin + p.y * cos);
            s.p2.set(location.x + q.x * cos - q.y * sin, location.y + q.x * sin + q.y * cos);
        }
    }

    public List<SegmentAPI> getSegments() {
        return segments;
    }

    public static class SegmentAPI {
        private final Vector2f p1 = new Vector2f(), p2 = new Vector2f();

        public Vector2f getP1() {
            return p1;
        }

        public Vector2f getP2() {
            return p2;
        }
    }
}
