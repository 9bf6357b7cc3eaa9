// Stand-in for the game's AutofireAIPlugin: what aims a weapon on autofire and picks its target.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface AutofireAIPlugin {
    void advance(float amount);

    boolean shouldFire();

    void forceOff();

    Vector2f getTarget();

    ShipAPI getTargetShip();

    WeaponAPI getWeapon();

    MissileAPI getTargetMissile();
}
