// Stand-in for the game's StarAge: the age of a star system, which picks what its generated terrain looks like.
package com.fs.starfarer.api.impl.campaign.procgen;

public enum StarAge {
    ANY, YOUNG, AVERAGE, OLD
}
