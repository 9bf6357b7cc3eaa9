// Stand-in for the game's internal explosion class: the engine's damaging explosions are of it, and the mod casts to it.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lwjgl.util.vector.Vector2f;

public class DamagingExplosion extends DamagingProjectileAPI {
    /** Host side: an explosion of a source at a point, dealing damage of a type out to a radius. */
    public DamagingExplosion(ShipAPI source, float damageAmount, DamageType type, Vector2f point, float radius) {
        super(source, damageAmount, type, point, radius);
    }
}
