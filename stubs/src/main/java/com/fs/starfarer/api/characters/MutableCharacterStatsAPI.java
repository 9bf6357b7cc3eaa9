// Stand-in for the game's character stats: nothing the mod reads yet beyond being passed on.
package com.fs.starfarer.api.characters;

public class MutableCharacterStatsAPI {
}
