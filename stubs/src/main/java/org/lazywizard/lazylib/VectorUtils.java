// Stand-in for LazyLib's VectorUtils: the heading from one point to another.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class VectorUtils {
    /** Degrees from `from` toward `to`: 0 along +x, counter-clockwise, in [0, 360). */
    public static float getAngle(Vector2f from, Vector2f to) {
        float a = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return a < 0f ? a + 360f : a;
    }
}
