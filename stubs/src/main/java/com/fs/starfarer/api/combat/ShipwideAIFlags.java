// Stand-in for the game's ShipwideAIFlags: nothing the mod reads yet.
package com.fs.starfarer.api.combat;

public class ShipwideAIFlags {
}
