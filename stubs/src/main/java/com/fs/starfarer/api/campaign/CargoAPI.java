// Stand-in for the game's cargo: its credits.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.util.MutableValue;

public class CargoAPI {
    private final MutableValue credits = new MutableValue();

    public MutableValue getCredits() {
        return credits;
    }
}
