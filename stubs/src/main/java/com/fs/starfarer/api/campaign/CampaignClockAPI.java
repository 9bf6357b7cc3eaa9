// Stand-in for the game's campaign clock: days since the start of the campaign, in months of 30 days.
package com.fs.starfarer.api.campaign;

public class CampaignClockAPI {
    /** A game day lasts ten seconds of campaign time. */
    public static final float SECONDS_PER_GAME_DAY = 10f;
    private float days;

    public long getTimestamp() {
        return (long) (days * SECONDS_PER_GAME_DAY * 1000f);
    }

    public float getElapsedDaysSince(long timestamp) {
        return (getTimestamp() - timestamp) / 1000f / SECONDS_PER_GAME_DAY;
    }

    /** The month of the year, 1 to 12; a month is 30 days. */
    public int getMonth() {
        return (int) (days / 30f) % 12 + 1;
    }

    /** Campaign seconds as game days. */
    public float convertToDays(float seconds) {
        return seconds / SECONDS_PER_GAME_DAY;
    }


    void advance(float seconds) {
        days += seconds / SECONDS_PER_GAME_DAY;
    }
}
