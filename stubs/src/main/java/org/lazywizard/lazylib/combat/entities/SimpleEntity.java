// Stand-in for LazyLib's SimpleEntity: a combat entity that is only a point (a copy of the one given), used as an EMP arc's or an aim's end point.
package org.lazywizard.lazylib.combat.entities;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

public class SimpleEntity extends CombatEntityAPI {
    public SimpleEntity(Vector2f location) {
        this.location.set(location);
        collisionClass = CollisionClass.NONE;
        owner = 100;
    }
}
