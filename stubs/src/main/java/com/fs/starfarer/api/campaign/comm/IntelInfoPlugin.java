// Stand-in for the game's intel item: an entry of the intel list that ends at some point.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.awt.Color;

public interface IntelInfoPlugin {
    enum ListInfoMode {
        IN_DESC
    }

    /** An arrow drawn on the intel map from one entity to another (nothing is drawn here). */
    class ArrowData {
        public SectorEntityToken from, to;
        public Color color;

        public ArrowData(SectorEntityToken from, SectorEntityToken to) {
            this.from = from;
            this.to = to;
        }
    }

    boolean isEnding();

    /** When the player got the intel, or null. */
    Long getPlayerVisibleTimestamp();

    void setPlayerVisibleTimestamp(Long timestamp);

    boolean isEnded();
}
