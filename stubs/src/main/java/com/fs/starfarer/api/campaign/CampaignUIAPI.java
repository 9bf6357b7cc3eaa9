// Stand-in for the game's campaign UI: the interaction dialog open now; messages, intel updates and message dialogs are shown nowhere.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

import java.awt.Color;

public class CampaignUIAPI {
    public void addMessage(String text) {
    }

    public void addMessage(String text, Color color, String highlight1, String highlight2, Color highlightColor1, Color highlightColor2) {
    }

    /** An intel item announced; clicking it would open the intel tab. */
    public void addMessage(IntelInfoPlugin intel, CommMessageAPI.MessageClickAction action, Object custom) {
    }

    private InteractionDialogAPI currentDialog;

    /** Opens a dialog run by the plugin, about the target, unless one is open already; whether it opened. */
    public boolean showInteractionDialog(InteractionDialogPlugin plugin, SectorEntityToken target) {
        if (currentDialog != null) return false;
        InteractionDialogAPI dialog = new InteractionDialogAPI(plugin, target);
        if (!dialog.isDismissed()) currentDialog = dialog;
        return true;
    }

    /** The dialog open now, or null. */
    public InteractionDialogAPI getCurrentInteractionDialog() {
        return currentDialog;
    }

    void dialogDismissed(InteractionDialogAPI dialog) {
        if (currentDialog == dialog) currentDialog = null;
    }

    public void showMessageDialog(String text) {
    }
}
