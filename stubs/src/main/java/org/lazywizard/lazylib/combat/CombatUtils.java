// Stand-in for LazyLib's CombatUtils: the battle's entities near a point.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class CombatUtils {
    /** The missiles whose collision circle comes within range of the point. */
    public static List<com.fs.starfarer.api.combat.MissileAPI> getMissilesWithinRange(Vector2f location, float range) {
        List<com.fs.starfarer.api.combat.MissileAPI> out = new ArrayList<>();
        for (com.fs.starfarer.api.combat.MissileAPI m : Global.getCombatEngine().getMissiles()) {
            if (Vector2f.sub(m.getLocation(), location, null).length() - m.getCollisionRadius() <= range) out.add(m);
        }
        return out;
    }

    /** The ships whose collision circle comes within range of the point. */
    public static List<com.fs.starfarer.api.combat.ShipAPI> getShipsWithinRange(Vector2f location, float range) {
        List<com.fs.starfarer.api.combat.ShipAPI> out = new ArrayList<>();
        for (com.fs.starfarer.api.combat.ShipAPI s : Global.getCombatEngine().getShips()) {
            if (Vector2f.sub(s.getLocation(), location, null).length() - s.getCollisionRadius() <= range) out.add(s);
        }
        return out;
    }

    /** Ships, projectiles (missiles among them) and asteroids whose collision circle comes within range of the point. */
    public static List<CombatEntityAPI> getEntitiesWithinRange(Vector2f location, float range) {
        CombatEngineAPI engine = Global.getCombatEngine();
        List<CombatEntityAPI> all = new ArrayList<>(engine.getShips());
        all.addAll(engine.getProjectiles());
        all.addAll(engine.getAsteroids());
        List<CombatEntityAPI> out = new ArrayList<>();
        for (CombatEntityAPI e : all) {
            if (Vector2f.sub(e.getLocation(), location, null).length() - e.getCollisionRadius() <= range) out.add(e);
        }
        return out;
    }
}
