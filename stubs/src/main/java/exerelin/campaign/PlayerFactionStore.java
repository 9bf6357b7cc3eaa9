// Stand-in for Nexerelin's player faction store: the faction chosen in the new game dialog, which the player plays for.
package exerelin.campaign;

import com.fs.starfarer.api.impl.campaign.ids.Factions;

public class PlayerFactionStore {
    private static String playerFactionIdNGC = Factions.PLAYER;

    /** The faction the player plays for: the one chosen for the new game (no one changes it here later). */
    public static String getPlayerFactionId() {
        return playerFactionIdNGC;
    }

    /** The faction chosen in the new game dialog. */
    public static String getPlayerFactionIdNGC() {
        return playerFactionIdNGC;
    }

    public static void setPlayerFactionIdNGC(String factionId) {
        playerFactionIdNGC = factionId;
    }
}
