// Stand-in for the game's interaction dialog: a text panel, an option panel, a visual panel, the entity interacted with, the plugin that runs it and the pickers it has open (which the host answers).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public class InteractionDialogAPI {
    private final TextPanelAPI textPanel = new TextPanelAPI();
    private final OptionPanelAPI optionPanel = new OptionPanelAPI();
    private final VisualPanelAPI visualPanel = new VisualPanelAPI();
    private CargoAPI pickerCargo;
    private CargoPickerListener cargoPickerListener;
    private List<FleetMemberAPI> pickerMembers;
    private FleetMemberPickerListener fleetMemberPickerListener;
    private List<SectorEntityToken> pickerEntities;
    private BaseCampaignEntityPickerListener entityPickerListener;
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

    public VisualPanelAPI getVisualPanel() {
        return visualPanel;
    }

    public void hideVisualPanel() {
    }

    public void showVisualPanel() {
    }

    /** Opens a picker over the cargo; the host answers through the listener (see getCargoPickerListener). */
    public void showCargoPickerDialog(String title, String okText, String cancelText, boolean small, float textPanelWidth,
                                      CargoAPI cargo, CargoPickerListener listener) {
        pickerCargo = cargo;
        cargoPickerListener = listener;
    }

    /** Host side: the cargo of the open cargo picker, or null. */
    public CargoAPI getCargoPickerCargo() {
        return pickerCargo;
    }

    /** Host side: the listener of the open cargo picker, or null. */
    public CargoPickerListener getCargoPickerListener() {
        return cargoPickerListener;
    }

    /** Opens a picker over the members; the host answers through the listener (see getFleetMemberPickerListener). */
    public void showFleetMemberPickerDialog(String title, String okText, String cancelText, int rows, int cols, float iconSize,
                                            boolean canPickNotReady, boolean canPickMultiple, List<FleetMemberAPI> pool,
                                            FleetMemberPickerListener listener) {
        pickerMembers = pool;
        fleetMemberPickerListener = listener;
    }

    /** Host side: the members offered by the open fleet member picker, or null. */
    public List<FleetMemberAPI> getFleetMemberPickerPool() {
        return pickerMembers;
    }

    /** Host side: the listener of the open fleet member picker, or null. */
    public FleetMemberPickerListener getFleetMemberPickerListener() {
        return fleetMemberPickerListener;
    }

    /** Opens a picker over the entities; the host answers through the listener (see getEntityPickerListener). */
    public void showCampaignEntityPicker(String title, String selectedText, String okText, FactionAPI factionForUIColors,
                                         List<SectorEntityToken> entities, BaseCampaignEntityPickerListener listener) {
        pickerEntities = entities;
        entityPickerListener = listener;
    }

    /** Host side: the entities offered by the open entity picker, or null. */
    public List<SectorEntityToken> getEntityPickerEntities() {
        return pickerEntities;
    }

    /** Host side: the listener of the open entity picker, or null. */
    public BaseCampaignEntityPickerListener getEntityPickerListener() {
        return entityPickerListener;
    }

    private CustomProductionPickerDelegate productionPickerDelegate;

    /** Opens the custom production picker; the host places an order through the delegate (see getCustomProductionPickerDelegate). */
    public void showCustomProductionPicker(CustomProductionPickerDelegate delegate) {
        productionPickerDelegate = delegate;
    }

    /** Host side: the delegate of the open production picker, or null. */
    public CustomProductionPickerDelegate getCustomProductionPickerDelegate() {
        return productionPickerDelegate;
    }

    private boolean dismissed;

    /** Closes the dialog. */
    public void dismiss() {
        dismissed = true;
        if (com.fs.starfarer.api.Global.getSector() != null) com.fs.starfarer.api.Global.getSector().getCampaignUI().dialogDismissed(this);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public InteractionDialogPlugin getPlugin() {
        return plugin;
    }

    public SectorEntityToken getInteractionTarget() {
        return target;
    }
}
