// Stand-in for LazyLib's AIUtils: the nearest living enemy ship of an entity, its allies on the map and the nearest battle objective.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BattleObjectiveAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lazywizard.lazylib.MathUtils;

import java.util.ArrayList;
import java.util.List;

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

    /** The living enemy ships (of the two sides, not the entity's) whose hull edge is within range of the entity. */
    public static List<ShipAPI> getNearbyEnemies(CombatEntityAPI entity, float range) {
        List<ShipAPI> out = new ArrayList<>();
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (!s.isAlive() || s.isHulk() || s.getOwner() == entity.getOwner() || s.getOwner() > 1) continue;
            if (MathUtils.getDistance(entity.getLocation(), s.getLocation()) - s.getCollisionRadius() <= range) out.add(s);
        }
        return out;
    }

    /** The living ships of the entity's side, the entity itself left out. */
    public static List<ShipAPI> getAlliesOnMap(CombatEntityAPI entity) {
        List<ShipAPI> out = new ArrayList<>();
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (s != entity && s.isAlive() && !s.isHulk() && s.getOwner() == entity.getOwner()) out.add(s);
        }
        return out;
    }

    /** The battle objective nearest the entity, whoever holds it; null when the battle has none. */
    public static BattleObjectiveAPI getNearestObjective(CombatEntityAPI entity) {
        BattleObjectiveAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (BattleObjectiveAPI o : Global.getCombatEngine().getObjectives()) {
            float d = MathUtils.getDistance(entity.getLocation(), o.getLocation());
            if (d < bestDist) {
                best = o;
                bestDist = d;
            }
        }
        return best;
    }
}
