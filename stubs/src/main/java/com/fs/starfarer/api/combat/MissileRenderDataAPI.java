// Stand-in for the game's MissileRenderDataAPI: where a launcher shows one loaded missile: its centre and facing on the moving weapon.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class MissileRenderDataAPI {
    private final WeaponAPI weapon;
    private final Vector2f offset;

    /** Host side: a missile drawn at an offset from the weapon, in the weapon's own frame. */
    MissileRenderDataAPI(WeaponAPI weapon, Vector2f offset) {
        this.weapon = weapon;
        this.offset = offset;
    }

    public Vector2f getMissileCenterLocation() {
        double a = Math.toRadians(weapon.getCurrAngle());
        Vector2f w = weapon.getLocation();
        return new Vector2f(w.x + (float) (offset.x * Math.cos(a) - offset.y * Math.sin(a)),
                w.y + (float) (offset.x * Math.sin(a) + offset.y * Math.cos(a)));
    }

    public float getMissileFacing() {
        return weapon.getCurrAngle();
    }
}
