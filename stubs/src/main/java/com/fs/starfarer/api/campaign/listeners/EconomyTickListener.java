// Stand-in for the game's EconomyTickListener: a listener told of each economy tick (daily here) and of each month's end.
package com.fs.starfarer.api.campaign.listeners;

public interface EconomyTickListener {
    /** iterIndex: the tick's number within the month, from 0. */
    void reportEconomyTick(int iterIndex);

    void reportEconomyMonthEnd();
}
