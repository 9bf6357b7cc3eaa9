// Stand-in for LazyLib's CollectionUtils: the comparator that sorts entities by distance to a point.
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.Comparator;

public class CollectionUtils {
    /** Nearest first, by distance from the point to the entity's centre. */
    public static class SortEntitiesByDistance implements Comparator<CombatEntityAPI> {
        private final Vector2f location;

        public SortEntitiesByDistance(Vector2f location) {
            this.location = location;
        }

        @Override
        public int compare(CombatEntityAPI a, CombatEntityAPI b) {
            return Float.compare(MathUtils.getDistance(a.getLocation(), location), MathUtils.getDistance(b.getLocation(), location));
        }
    }
}
