// Stand-in for the game's ContactIntel: a person the player can call on as a contact.
package com.fs.starfarer.api.impl.campaign.intel.contacts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.util.Misc;

public class ContactIntel extends BaseIntelPlugin {
    protected PersonAPI person;

    public ContactIntel(PersonAPI person, MarketAPI market) {
        this.person = person;
    }

    /** With the probability (1 or more: always), the person becomes a contact unless already one; the panel, if any, says so. */
    public static void addPotentialContact(float probability, PersonAPI person, MarketAPI market, TextPanelAPI text) {
        if (Misc.random.nextFloat() >= probability) return;
        for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel()) {
            if (intel instanceof ContactIntel && ((ContactIntel) intel).person == person) return;
        }
        Global.getSector().getIntelManager().addIntel(new ContactIntel(person, market));
        if (text != null) text.addPara("New contact: " + person.getNameString());
    }
}
