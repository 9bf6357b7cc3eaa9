// Stand-in for the game's AddRemoveCommodity: the lines a dialog shows when the player gains or loses credits, commodities, items or ships; as a rule command, "AddRemoveCommodity credits N" pays or charges the player.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public class AddRemoveCommodity extends BaseCommandPlugin {
    /** "credits N": N (a number, a "$variable" or "-$variable") credits to the player, taken when negative. */
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // This stub never reads the first parameter, so any commodity id is paid or charged as
        // credits; the game's command adds or removes the named commodity and treats only
        // "credits" as money.
        String n = params.get(1).string;
        int amount = n.startsWith("-$") ? -new Misc.Token(n.substring(1)).getInt(memoryMap) : params.get(1).getInt(memoryMap);
        Global.getSector().getPlayerFleet().getCargo().getCredits().add(amount);
        if (amount < 0) addCreditsLossText(-amount, dialog.getTextPanel());
        else addCreditsGainText(amount, dialog.getTextPanel());
        return true;
    }

    public static void addCreditsGainText(int credits, TextPanelAPI text) {
        text.addPara("Gained " + credits + " credits");
    }

    public static void addCreditsLossText(int credits, TextPanelAPI text) {
        text.addPara("Lost " + credits + " credits");
    }

    /**
     * This stub shows the raw commodity id, while the game's text shows the commodity's name.
     */
    public static void addCommodityLossText(String commodityId, int quantity, TextPanelAPI text) {
        text.addPara("Lost " + quantity + " x " + commodityId);
    }

    public static void addCommodityGainText(String commodityId, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " x " + commodityId);
    }

    public static void addWeaponGainText(String weaponId, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " x " + weaponId);
    }

    public static void addAbilityGainText(String abilityId, TextPanelAPI text) {
        text.addPara("Gained ability " + abilityId);
    }

    public static void addItemGainText(SpecialItemData item, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " x " + item.getId());
    }

    public static void addItemLossText(SpecialItemData item, int quantity, TextPanelAPI text) {
        text.addPara("Lost " + quantity + " x " + item.getId());
    }

    public static void addFleetMemberGainText(FleetMemberAPI member, TextPanelAPI text) {
        text.addPara("Gained " + member.getShipName());
    }

    public static void addFleetMemberGainText(com.fs.starfarer.api.combat.ShipVariantAPI variant, TextPanelAPI text) {
        text.addPara("Gained " + variant.getHullSpec().getHullName());
    }

    public static void addFleetMemberLossText(FleetMemberAPI member, TextPanelAPI text) {
        text.addPara("Lost " + member.getShipName());
    }
}
