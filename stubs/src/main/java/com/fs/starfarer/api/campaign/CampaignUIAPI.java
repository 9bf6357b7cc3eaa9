// Stand-in for the game's campaign UI: keeps the messages shown in the corner, the intel updates announced and the message dialogs shown (rendered nowhere).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CampaignUIAPI {
    private final List<String> messages = new ArrayList<>();
    private final List<IntelInfoPlugin> intelMessages = new ArrayList<>();
    private final List<String> dialogs = new ArrayList<>();

    public void addMessage(String text) {
        messages.add(text);
    }

    /** A message with two highlighted parts (the text holds them itself; the colours are not kept). */
    public void addMessage(String text, Color color, String highlight1, String highlight2, Color highlightColor1, Color highlightColor2) {
        messages.add(text);
    }

    /** An intel item announced; clicking it would open the intel tab. */
    public void addMessage(IntelInfoPlugin intel, CommMessageAPI.MessageClickAction action, Object custom) {
        intelMessages.add(intel);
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
        dialogs.add(text);
    }

    /** Host side: the intel items announced, in order. */
    public List<IntelInfoPlugin> getIntelMessages() {
        return intelMessages;
    }
}
