// Stand-in for the game's DamageTakenModifier: a ship listener that may change a hit before it is applied.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;

import org.lwjgl.util.vector.Vector2f;

public interface DamageTakenModifier {
    /**
     * Called before a hit lands on the ship that holds it; param is what deals the hit (a
     * projectile, a beam, an EMP arc, or the source passed to applyDamage). Changes made to damage
     * are what the ship takes. Returns an id for the change, or null.
     */
    String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit);
}
