// Stand-in for the game's ProjectileWeaponSpecAPI: a weapon spec that fires projectiles or missiles (see WeaponSpecAPI).
package com.fs.starfarer.api.loading;

public interface ProjectileWeaponSpecAPI {
    /** A MissileSpecAPI for a missile, a ProjectileSpecAPI for a shot, null for a beam. */
    Object getProjectileSpec();
}
