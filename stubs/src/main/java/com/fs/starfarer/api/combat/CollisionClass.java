// Stand-in for the game's CollisionClass.
package com.fs.starfarer.api.combat;

public enum CollisionClass {
    NONE, SHIP, ASTEROID, FIGHTER, MISSILE_FF, MISSILE_NO_FF, PROJECTILE_FF, PROJECTILE_NO_FF, PROJECTILE_FIGHTER,
    HITS_SHIPS_AND_ASTEROIDS, HITS_SHIPS_ONLY_FF, HITS_SHIPS_ONLY_NO_FF
}
