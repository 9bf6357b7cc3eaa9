// Stand-in for the game's interaction dialog plugin: what runs a dialog and answers the option the player picks.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogPlugin {
    void init(InteractionDialogAPI dialog);

    void optionSelected(String optionText, Object optionData);
}
