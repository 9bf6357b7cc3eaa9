// Stand-in for the game's bar: a dialog at a market's bar; the events the bar event manager offers there add their prompts and options, a picked event runs the dialog until it is done, then the bar shows again (the event stays with the manager).
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCMD implements InteractionDialogPlugin {
    public static final String CONTINUE = "bar_continue";
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
    private InteractionDialogAPI dialog;
    private List<PortsideBarEvent> offered;
    private PortsideBarEvent active;

    /** Opened with the market's primary entity as the target. */
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        memoryMap.put("local", dialog.getInteractionTarget().getMemoryWithoutUpdate());
        memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
        showBar();
    }

    private void showBar() {
        active = null;
        dialog.getOptionPanel().clearOptions();
        offered = BarEventManager.getInstance().getEventsAt(dialog.getInteractionTarget().getMarket());
        for (PortsideBarEvent event : offered) event.addPromptAndOption(dialog, memoryMap);
    }

    public void optionSelected(String optionText, Object optionData) {
        if (active == null) {
            if (CONTINUE.equals(optionData)) {
                showBar();
            } else if (optionData instanceof PortsideBarEvent && offered.contains(optionData)) {
                active = (PortsideBarEvent) optionData;
                dialog.getOptionPanel().clearOptions();
                active.init(dialog, memoryMap);
                checkDone();
            }
            return;
        }
        active.optionSelected(optionText, optionData);
        checkDone();
    }

    private void checkDone() {
        if (active == null || !active.isDone()) return;
        boolean withContinue = active.endWithContinue();
        active = null;
        if (withContinue) {
            dialog.getOptionPanel().clearOptions();
            dialog.getOptionPanel().addOption("Continue", CONTINUE);
        } else {
            showBar();
        }
    }

    /** Host side: the event the player is in, or null at the bar. */
    public PortsideBarEvent getActive() {
        return active;
    }

    /** Host side: the events the bar offered when last shown. */
    public List<PortsideBarEvent> getOffered() {
        return offered;
    }
}
