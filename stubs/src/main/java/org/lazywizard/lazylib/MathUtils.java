// Stand-in for LazyLib's MathUtils: random numbers, points on circles and distances.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.Random;

public class MathUtils {
    private static final Random rng = new Random();

    public static float getRandomNumberInRange(float min, float max) {
        return min + rng.nextFloat() * (max - min);
    }

    /** The point at radius and angle (degrees) from the centre; a null centre is the origin. */
    public static Vector2f getPointOnCircumference(Vector2f center, float radius, float angle) {
        double a = Math.toRadians(angle);
        Vector2f p = new Vector2f((float) Math.cos(a) * radius, (float) Math.sin(a) * radius);
        if (center != null) Vector2f.add(p, center, p);
        return p;
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return Vector2f.sub(a, b, null).length();
    }

    /** Distance between the edges of the two entities' collision circles, never below 0. */
    public static float getDistance(CombatEntityAPI a, CombatEntityAPI b) {
        return Math.max(0f, getDistance(a.getLocation(), b.getLocation()) - a.getCollisionRadius() - b.getCollisionRadius());
    }
}
