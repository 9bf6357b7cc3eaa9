// Stand-in for the game's ShipAIConfig: nothing the mod reads yet.
package com.fs.starfarer.api.combat;

public class ShipAIConfig {
}
