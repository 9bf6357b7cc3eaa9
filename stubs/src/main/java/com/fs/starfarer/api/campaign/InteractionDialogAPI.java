// Stand-in for the game's interaction dialog: a text panel, an option panel, the entity interacted with and the plugin that runs it.
package com.fs.starfarer.api.campaign;

public class InteractionDialogAPI {
    private final TextPanelAPI textPanel = new TextPanelAPI();
    private final OptionPanelAPI optionPanel = new OptionPanelAPI();
    private final InteractionDialogPlugin plugin;
    private final SectorEntityToken target;

    /** Host side: opens the dialog with the target (or none) and starts its plugin. */
    public InteractionDialogAPI(InteractionDialogPlugin plugin, SectorEntityToken target) {
        this.plugin = plugin;
        this.target = target;
        plugin.init(this);
    }

    public TextPanelAPI getTextPanel() {
        return textPanel;
    }

    public OptionPanelAPI getOptionPanel() {
        return optionPanel;
    }

    public InteractionDialogPlugin getPlugin() {
        return plugin;
    }

    public SectorEntityToken getInteractionTarget() {
        return target;
    }
}
