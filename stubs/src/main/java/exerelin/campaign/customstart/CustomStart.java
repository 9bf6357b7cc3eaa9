// Stand-in for Nexerelin's custom start: a start the new game dialog offers (data/config/exerelin/customStarts.json names its class), which sets up the character creation data.
package exerelin.campaign.customstart;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Map;

public abstract class CustomStart {
    /** Runs when the player picks the start; the local memory holds $characterData. */
    public abstract void execute(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap);
}
