// Stand-in for the game's person: a captain or character with stats.
package com.fs.starfarer.api.characters;

public class PersonAPI {
    private final MutableCharacterStatsAPI stats = new MutableCharacterStatsAPI();

    public MutableCharacterStatsAPI getStats() {
        return stats;
    }
}
