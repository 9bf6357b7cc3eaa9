// Stand-in for the game's intel item: an entry of the intel list that ends at some point.
package com.fs.starfarer.api.campaign.comm;

public interface IntelInfoPlugin {
    enum ListInfoMode {
        IN_DESC
    }

    /** An arrow drawn on the intel map (nothing is drawn here). */
    class ArrowData {
    }

    boolean isEnding();

    boolean isEnded();
}
