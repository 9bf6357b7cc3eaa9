// Stand-in for LazyLib's MathUtils: the distance between two points.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class MathUtils {
    public static float getDistance(Vector2f a, Vector2f b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }
}
