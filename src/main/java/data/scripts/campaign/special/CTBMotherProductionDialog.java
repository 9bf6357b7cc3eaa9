package data.scripts.campaign.special;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.hullmods.CTBMotherProductCenter;
import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBEventTextManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The mother ship production dialog. It is woken by the product center hull mod while its F3 flag
 * is set, by the ctb_mother_product_manager ability, and after the Nexerelin custom start. The
 * player picks one of the fleet's ships carrying CTBMotherProductCenter, then orders production
 * through the custom production picker, switches its structures on or off, allows their repair,
 * chooses which stored commodities may draw on the fleet's cargo, removes queued items and picks
 * the ship's system type.
 */
public class CTBMotherProductionDialog implements InteractionDialogPlugin {
    private static final String HULLMOD = "CTBMotherProductCenter";
    private static final String[] STRUCTURES = {CTBMotherProductCenter.supplyProduct, CTBMotherProductCenter.refinery,
            CTBMotherProductCenter.combatProduct, CTBMotherProductCenter.storageZone};

    /**
     * The player fleet's ships that carry the product center and are not mothballed, the ones whose
     * managers advance in the campaign. Empty without a player fleet.
     */
    public static List<FleetMemberAPI> getMembers() {
        List<FleetMemberAPI> members = new ArrayList<>();
        if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) {
            return members;
        }
        for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
            if (!member.isMothballed() && member.getVariant().hasHullMod(HULLMOD)) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Opens the dialog over the player fleet, unless another dialog is open or no ship carries the
     * product center. The hull mod's F3 flag is consumed, so the dialog opens once per press.
     */
    public static void wakeUp() {
        CTBMotherProductCenter.openDialog = false;
        if (getMembers().isEmpty()) {
            return;
        }
        Global.getSector().getCampaignUI().showInteractionDialog(new CTBMotherProductionDialog(), Global.getSector().getPlayerFleet());
    }

    private InteractionDialogAPI dialog;
    private FleetMemberAPI member;
    private CTBMotherProductCenter.productManager manager;

    private static CTBEventTextManager text() {
        return CjyToolClass.getRunner().getTextManagerInstance();
    }

    /**
     * With one product center ship it is picked at once; with more, the player picks one.
     */
    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        List<FleetMemberAPI> members = getMembers();
        if (members.size() == 1) {
            pick(members.get(0));
        } else {
            showMembers(members);
        }
    }

    private void showMembers(List<FleetMemberAPI> members) {
        dialog.getTextPanel().addPara(text().GenerateRandomTexts("CTBMotherProductionDialog_01", false));
        OptionPanelAPI options = dialog.getOptionPanel();
        options.clearOptions();
        for (FleetMemberAPI m : members) {
            options.addOption(name(m), m);
        }
        options.addOption(text().GenerateRandomTexts("Common_String_Leave", false), "leave");
    }

    private static String name(FleetMemberAPI m) {
        return m.getShipName() != null ? m.getShipName() : m.getHullSpec().getHullName();
    }

    private void pick(FleetMemberAPI m) {
        member = m;
        manager = CTBMotherProductCenter.getManager(m, true);
        text().addPara(dialog.getTextPanel(), "CTBMotherProductionDialog_02", name(m));
        showMenu();
    }

    /** The ship's page: production, structures, repair of damaged ones, storage, queue and system type. */
    private void showMenu() {
        OptionPanelAPI options = dialog.getOptionPanel();
        options.clearOptions();
        options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_03", false), "produce");
        for (String key : STRUCTURES) {
            options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_04", false) + " " + key, "toggle:" + key);
            if (manager.getStructureHealth(key) < 100f) {
                options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_06", false) + " " + key, "repair:" + key);
            }
        }
        options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_15", false), "storage");
        options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_16", false), "queue");
        for (int type = 0; type <= 3; type++) {
            options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_11", false) + " " + type, "type:" + type);
        }
        if (getMembers().size() > 1) {
            options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_13", false), "back");
        }
        options.addOption(text().GenerateRandomTexts("Common_String_Leave", false), "leave");
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        TextPanelAPI textPanel = dialog.getTextPanel();
        if (optionData instanceof FleetMemberAPI) {
            pick((FleetMemberAPI) optionData);
            return;
        }
        String option = (String) optionData;
        if (option.equals("leave")) {
            dialog.dismiss();
            return;
        }
        if (option.equals("back")) {
            showMembers(getMembers());
            return;
        }
        if (option.equals("produce")) {
            CTBMotherProductCenter.showProduction(dialog, manager);
        } else if (option.startsWith("toggle:")) {
            String key = option.substring(7);
            manager.toggleStructure(key, !manager.isStructureEnable(key));
            text().addPara(textPanel, "CTBMotherProductionDialog_05", key, String.valueOf(manager.isStructureEnable(key)));
        } else if (option.startsWith("repair:")) {
            String key = option.substring(7);
            manager.setRepairable(key, !manager.getRepairable(key));
            text().addPara(textPanel, "CTBMotherProductionDialog_07", key, String.valueOf(manager.getRepairable(key)));
        } else if (option.equals("storage")) {
            showStorage();
            return;
        } else if (option.startsWith("cargo:")) {
            String id = option.substring(6);
            manager.setCargoUsable(id, !manager.getCargoUsable(id));
            showStorage();
            return;
        } else if (option.equals("queue")) {
            showQueue();
            return;
        } else if (option.startsWith("remove:")) {
            manager.removeProductionItem(manager.getProductionItems().get(Integer.parseInt(option.substring(7))));
            showQueue();
            return;
        } else if (option.startsWith("type:")) {
            // The type picks the ship system the next time the ship's stats are built; type 1 also
            // lets the combat summoner build.
            manager.systemType = Integer.parseInt(option.substring(5));
            text().addPara(textPanel, "CTBMotherProductionDialog_12", String.valueOf(manager.systemType));
        } else if (option.equals("menu")) {
            showMenu();
            return;
        }
        showMenu();
    }

    /** Each stored commodity with its amount and whether it may draw on cargo; an option toggles the latter. */
    private void showStorage() {
        OptionPanelAPI options = dialog.getOptionPanel();
        options.clearOptions();
        for (String id : manager.getAllStorage().keySet()) {
            text().addPara(dialog.getTextPanel(), "CTBMotherProductionDialog_09", id,
                    String.valueOf((int) manager.getStorage(id, false)), String.valueOf(manager.getCargoUsable(id)));
            options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_08", false) + " " + id, "cargo:" + id);
        }
        options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_13", false), "menu");
    }

    /** One option per queued item; picking it removes the item. */
    private void showQueue() {
        OptionPanelAPI options = dialog.getOptionPanel();
        options.clearOptions();
        List<CTBMotherProductCenter.productObj> items = manager.getProductionItems();
        for (int i = 0; i < items.size(); i++) {
            options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_10", false) + " " + items.get(i).createButtonName(), "remove:" + i);
        }
        options.addOption(text().GenerateRandomTexts("CTBMotherProductionDialog_13", false), "menu");
    }
}
