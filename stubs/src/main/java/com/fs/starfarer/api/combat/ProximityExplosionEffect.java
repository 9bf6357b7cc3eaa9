// Stand-in for the game's ProximityExplosionEffect: the class a proximity fuse's behaviorSpec names as "onExplosionEffect", run when the fuse explodes.
package com.fs.starfarer.api.combat;

public interface ProximityExplosionEffect {
    void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile);
}
