// Stand-in for LazyLib's CollisionUtils: where a line first meets an entity (its exact bounds, else its collision circle), and point-on-segment and point-in-circle tests.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

public class CollisionUtils {
    /** How far from a segment a point may lie and still be on it. */
    private static final float SEGMENT_TOLERANCE = 0.5f;

    /**
     * The first point, seen from lineStart, where the segment lineStart-lineEnd crosses the
     * entity's exact bounds (moved to where the entity is now), or its collision circle when it
     * has none; lineStart itself when it already lies inside the circle; null when it misses.
     */
    public static Vector2f getCollisionPoint(Vector2f lineStart, Vector2f lineEnd, CombatEntityAPI target) {
        BoundsAPI bounds = target.getExactBounds();
        if (bounds != null) {
            bounds.update(target.getLocation(), target.getFacing());
            Vector2f best = null;
            float bestDist = Float.MAX_VALUE;
            for (BoundsAPI.SegmentAPI s : bounds.getSegments()) {
                Vector2f p = intersect(lineStart, lineEnd, s.getP1(), s.getP2());
                if (p == null) continue;
                float d = Vector2f.sub(p, lineStart, null).lengthSquared();
                if (d < bestDist) {
                    bestDist = d;
                    best = p;
                }
            }
            return best;
        }
        return circlePoint(lineStart, lineEnd, target.getLocation(), target.getCollisionRadius());
    }

    public static boolean isPointOnSegment(Vector2f point, BoundsAPI.SegmentAPI segment) {
        Vector2f near = MathUtils.getNearestPointOnLine(point, segment.getP1(), segment.getP2());
        return MathUtils.getDistance(point, near) <= SEGMENT_TOLERANCE;
    }

    public static boolean isPointWithinCollisionCircle(Vector2f point, CombatEntityAPI entity) {
        return MathUtils.getDistance(point, entity.getLocation()) <= entity.getCollisionRadius();
    }

    /** Where segments a-b and c-d cross, or null. */
    private static Vector2f intersect(Vector2f a, Vector2f b, Vector2f c, Vector2f d) {
        float rx = b.x - a.x, ry = b.y - a.y, sx = d.x - c.x, sy = d.y - c.y;
        float denom = rx * sy - ry * sx;
        if (denom == 0f) return null;
        float t = ((c.x - a.x) * sy - (c.y - a.y) * sx) / denom;
        float u = ((c.x - a.x) * ry - (c.y - a.y) * rx) / denom;
        if (t < 0f || t > 1f || u < 0f || u > 1f) return null;
        return new Vector2f(a.x + t * rx, a.y + t * ry);
    }

    /** The first point of segment a-b on the circle, lineStart when it starts inside, or null. */
    private static Vector2f circlePoint(Vector2f a, Vector2f b, Vector2f center, float radius) {
        float fx = a.x - center.x, fy = a.y - center.y;
        if (fx * fx + fy * fy <= radius * radius) return new Vector2f(a);
        float dx = b.x - a.x, dy = b.y - a.y;
        float qa = dx * dx + dy * dy, qb = 2f * (fx * dx + fy * dy), qc = fx * fx + fy * fy - radius * radius;
        float disc = qb * qb - 4f * qa * qc;
        if (qa == 0f || disc < 0f) return null;
        float t = (-qb - (float) Math.sqrt(disc)) / (2f * qa);
        if (t < 0f || t > 1f) return null;
        return new Vector2f(a.x + t * dx, a.y + t * dy);
    }
}
