// Stand-in for LazyLib's VectorUtils: facing of a vector, heading between points and rotation of vectors.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class VectorUtils {
    /** Degrees of the vector, in [0, 360). */
    public static float getFacing(Vector2f v) {
        float a = (float) Math.toDegrees(Math.atan2(v.y, v.x));
        return a < 0 ? a + 360f : a;
    }

    /** Degrees from `from` toward `to`: 0 along +x, counter-clockwise, in [0, 360). */
    public static float getAngle(Vector2f from, Vector2f to) {
        return getFacing(Vector2f.sub(to, from, null));
    }

    /** Rotates v by angle degrees into dest (which may be v itself) and returns dest. */
    public static Vector2f rotate(Vector2f v, float angle, Vector2f dest) {
        double a = Math.toRadians(angle);
        float x = (float) (v.x * Math.cos(a) - v.y * Math.sin(a)), y = (float) (v.x * Math.sin(a) + v.y * Math.cos(a));
        if (dest == null) dest = new Vector2f();
        dest.set(x, y);
        return dest;
    }

    /** Rotates v in place. */
    public static Vector2f rotate(Vector2f v, float angle) {
        return rotate(v, angle, v);
    }

    /** A new unit vector from one point toward another (zero when they meet). */
    public static Vector2f getDirectionalVector(Vector2f from, Vector2f to) {
        Vector2f d = Vector2f.sub(to, from, null);
        if (d.lengthSquared() > 0f) d.normalise();
        return d;
    }
}
