// Stand-in for the game's person importance levels.
package com.fs.starfarer.api.campaign;

public enum PersonImportance {
    HIGH, VERY_HIGH
}
