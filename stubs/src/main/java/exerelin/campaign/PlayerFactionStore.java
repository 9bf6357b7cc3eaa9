// Stand-in for Nexerelin's player faction store: the faction the player plays for, and the one chosen for a new game.
package exerelin.campaign;

import com.fs.starfarer.api.impl.campaign.ids.Factions;

public class PlayerFactionStore {
    private static String playerFactionId = Factions.PLAYER;
    private static String playerFactionIdNGC = Factions.PLAYER;

    public static String getPlayerFactionId() {
        return playerFactionId;
    }

    public static void setPlayerFactionId(String factionId) {
        playerFactionId = factionId;
    }

    /** The faction chosen in the new game dialog. */
    public static String getPlayerFactionIdNGC() {
        return playerFactionIdNGC;
    }

    public static void setPlayerFactionIdNGC(String factionId) {
        playerFactionIdNGC = factionId;
    }
}
