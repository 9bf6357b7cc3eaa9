// Stand-in for LazyLib's AIUtils: the nearest living enemy ship of an entity.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lazywizard.lazylib.MathUtils;

public class AIUtils {
    public static ShipAPI getNearestEnemy(CombatEntityAPI entity) {
        ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (!s.isAlive() || s.isHulk() || s.getOwner() == entity.getOwner() || s.getOwner() > 1) continue;
            float d = MathUtils.getDistance(entity.getLocation(), s.getLocation());
            if (d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }
}
