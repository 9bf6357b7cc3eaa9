// Stand-in for the game's BaseBarEventWithPerson: a bar event at a market with a person to talk to; it keeps its dialog, its state, and a random seeded per market.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.util.Misc;

import java.util.Map;
import java.util.Random;

public class BaseBarEventWithPerson implements PortsideBarEvent {
    protected InteractionDialogAPI dialog;
    protected TextPanelAPI text;
    protected OptionPanelAPI options;
    protected Map<String, MemoryAPI> memoryMap;
    protected boolean done;
    /** Ends without the bar's own "continue" option. */
    protected boolean noContinue;
    protected PersonAPI person;
    protected MarketAPI market;
    protected long seed = Misc.random.nextLong();
    protected Random random = new Random(seed);

    /** Offered at any market unless a subclass says otherwise. */
    public boolean shouldShowAtMarket(MarketAPI market) {
        return true;
    }

    /** Offered whenever it should show, whether or not the bar's pick by weight would take it. */
    public boolean isAlwaysShow() {
        return false;
    }

    /** Makes the event ready for the market: the random is re-seeded from the market when the market changes. */
    protected void regen(MarketAPI market) {
        if (this.market == market) return;
        this.market = market;
        random = new Random(seed + market.getId().hashCode());
    }

    /** The bar shows the event's prompt: the event keeps the dialog. */
    public void addPromptAndOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        keep(dialog, memoryMap);
    }

    /** The player picked the event: it starts afresh with the dialog. */
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        keep(dialog, memoryMap);
        done = false;
        noContinue = false;
    }

    private void keep(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        this.dialog = dialog;
        this.memoryMap = memoryMap;
        text = dialog.getTextPanel();
        options = dialog.getOptionPanel();
    }

    public void optionSelected(String optionText, Object optionData) {
    }

    public boolean isDone() {
        return done;
    }

    public boolean endWithContinue() {
        return !noContinue;
    }

    /** The person's pronoun. */
    protected String getHeOrShe() {
        return person.getHeOrShe();
    }
}
