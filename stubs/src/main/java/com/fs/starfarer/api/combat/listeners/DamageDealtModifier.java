// Stand-in for the game's DamageDealtModifier: a ship listener that may change a hit the ship deals before it is applied.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;

import org.lwjgl.util.vector.Vector2f;

public interface DamageDealtModifier {
    /**
     * Called before a hit of the ship that holds it lands; param is what deals the hit (a
     * projectile, a beam, an EMP arc, an explosion, or the source passed to applyDamage).
     * Changes made to damage are what the target takes. Returns an id for the change, or null.
     */
    String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit);
}
