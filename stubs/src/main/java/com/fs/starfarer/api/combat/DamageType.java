// Stand-in for the game's DamageType.
package com.fs.starfarer.api.combat;

public enum DamageType {
    KINETIC, HIGH_EXPLOSIVE, FRAGMENTATION, ENERGY, OTHER
}
