// Stand-in for the game's ways a UI selector shows its value.
package com.fs.starfarer.api.ui;

public enum ValueDisplayMode {
    VALUE
}
