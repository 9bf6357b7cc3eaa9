/*
 * Interface for firing a weapon and exposing the point a missile aims at.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public interface CTBMissileLauncher {
    public Object shoot(WeaponAPI weapon);

    Vector2f getMissileTarget();
}
