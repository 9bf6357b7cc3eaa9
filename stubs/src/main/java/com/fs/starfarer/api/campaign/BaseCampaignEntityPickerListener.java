// Stand-in for the game's BaseCampaignEntityPickerListener: told which entity the player picked in a dialog's entity picker; the base allows any choice and does nothing.
package com.fs.starfarer.api.campaign;

public abstract class BaseCampaignEntityPickerListener {
    public void pickedEntity(SectorEntityToken entity) {
    }

    /** Whether the picker's confirm button is on for that choice. */
    public boolean canConfirmSelection(SectorEntityToken entity) {
        return true;
    }
}
