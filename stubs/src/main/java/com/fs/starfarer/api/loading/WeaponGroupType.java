// Stand-in for the game's WeaponGroupType.
package com.fs.starfarer.api.loading;

public enum WeaponGroupType {
    LINKED, ALTERNATING
}
