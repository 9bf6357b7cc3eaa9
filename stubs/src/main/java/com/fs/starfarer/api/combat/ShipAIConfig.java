// Stand-in for the game's ShipAIConfig: settings of a ship's pilot; the personality it uses instead of its captain's (or null), and how it turns.
package com.fs.starfarer.api.combat;

public class ShipAIConfig {
    public String personalityOverride;
    /** Whether the pilot turns its least damaged armour toward the enemy; only kept. */
    public boolean turnToFaceWithUndamagedArmor;
}
