// Stand-in for the game's UI alignments (left, middle, top-middle, ...).
package com.fs.starfarer.api.ui;

public enum Alignment {
    LMID, MID, TMID
}
