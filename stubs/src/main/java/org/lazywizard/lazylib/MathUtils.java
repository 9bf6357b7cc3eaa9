// Stand-in for LazyLib's MathUtils: random numbers and points, points on circles and lines, distances and turns.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.Random;

public class MathUtils {
    private static final Random rng = new Random();

    public static float getRandomNumberInRange(float min, float max) {
        return min + rng.nextFloat() * (max - min);
    }

    /** A whole number from min to max, both included; reversed bounds are swapped. */
    public static int getRandomNumberInRange(int min, int max) {
        int lo = Math.min(min, max), hi = Math.max(min, max);
        return lo + rng.nextInt(hi - lo + 1);
    }

    /** The point at radius and angle (degrees) from the centre; a null centre is the origin. */
    public static Vector2f getPointOnCircumference(Vector2f center, float radius, float angle) {
        double a = Math.toRadians(angle);
        Vector2f p = new Vector2f((float) Math.cos(a) * radius, (float) Math.sin(a) * radius);
        if (center != null) Vector2f.add(p, center, p);
        return p;
    }

    /** The point at distance and angle (degrees) from the centre: the same as getPointOnCircumference. */
    public static Vector2f getPoint(Vector2f center, float distance, float angle) {
        return getPointOnCircumference(center, distance, angle);
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).length();
    }

    /** Distance between the edges of the two entities' collision circles, never below 0. */
    public static float getDistance(CombatEntityAPI a, CombatEntityAPI b) {
        return Math.max(0f, getDistance(a.getLocation(), b.getLocation()) - a.getCollisionRadius() - b.getCollisionRadius());
    }

    /** Distance from the edge of the entity's collision circle to the point, never below 0. */
    public static float getDistance(CombatEntityAPI entity, Vector2f point) {
        return Math.max(0f, getDistance(entity.getLocation(), point) - entity.getCollisionRadius());
    }

    /** Signed smallest turn in degrees, in (-180, 180], from one facing to another; positive is counter-clockwise. */
    public static float getShortestRotation(float from, float to) {
        float d = ((to - from) % 360f + 360f) % 360f;
        return d > 180f ? d - 360f : d;
    }

    /** A random point on the circle. */
    public static Vector2f getRandomPointOnCircumference(Vector2f center, float radius) {
        return getPointOnCircumference(center, radius, rng.nextFloat() * 360f);
    }

    /** A random point inside the circle, evenly spread over its area. */
    public static Vector2f getRandomPointInCircle(Vector2f center, float radius) {
        float r = radius * (float) Math.sqrt(rng.nextFloat());
        return getPointOnCircumference(center, r, rng.nextFloat() * 360f);
    }

    /** The point of segment a-b nearest p. */
    public static Vector2f getNearestPointOnLine(Vector2f p, Vector2f a, Vector2f b) {
        float dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
        float t = len == 0f ? 0f : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len;
        t = Math.max(0f, Math.min(1f, t));
        return new Vector2f(a.x + t * dx, a.y + t * dy);
    }
}
