/*
 * Hull mod that links a ship to an energy core: it reduces flux capacity unless the variant
 * carries CTBMotherEnergyCore, gives capital ships an energy weapon range bonus, and asks the
 * combat data plugin for the ship's core script after creation. In combat it attaches
 * CTBShieldModuleAI listeners to listed shield child modules once per ship, guarded by the
 * "CTB_ShieldsInit" custom data key. For the player ship it also refreshes a status line each
 * frame showing red crystal supply and storage. The tooltip rebuilds the core figures from
 * CTBEnergyCoreScript's size maps, and two static helpers keep a temporary fuel amount in ship
 * custom data.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.ships.ai.CTBShieldModuleAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBEnergyCore extends BaseHullMod {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // The returned script is not used here; only the call's side effects matter, with the flag
        // passed as true, once per ship after creation.
        CjyToolClass.getCombatDataPlugin().getEnergyCoreScript(ship, true);
    }


    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // No engine means nothing to attach or display, so the whole combat step is skipped.
        if (engine == null) return;


        // One-time setup. The flag is set in both branches, so ships with no modules, or with no
        // matching modules, are never scanned again; without it a listener would be added to the
        // same module every frame.
        if (!ship.getCustomData().containsKey("CTB_ShieldsInit")) {
            if (ship.getChildModulesCopy() != null && !ship.getChildModulesCopy().isEmpty()) {

                for (ShipAPI shield : ship.getChildModulesCopy()) {
                    // Only modules whose true hull id matches one of the listed ids get a shield
                    // AI listener; there is no default case, so any other module is left as it is.
                    switch (CjyToolClass.getTrueHullId(shield)) {
                        case "ctb_gaecof_shield_a":
                        case "ctb_gaecof_shield_b":
                        case "ctb_gaecof_shield_c":
                        case "ctb_gaecof_shield_d":
                        case "ctb_gaecof_shield_e":
                        case "ctb_gaecof_shield_f":
                        case "ctb_gaecof_shield_g":
                        case "ctb_gaecof_shield_h":
                        case "ctb_gaecof_shield_i":
                        case "ctb_gaecof_shield_j":
                        case "ctb_gaecof_shield_k":
                        case "ctb_gaecof_shield_l":
                        case "ctb_gaecof_shield_m":
                        case "ctb_gaecof_shield_n":
                        case "ctb_gaecof_shield_o":

                        case "ctb_bexhed_shield_a":
                        case "ctb_bexhed_shield_b":
                        case "ctb_bexhed_shield_c":
                        case "ctb_bexhed_shield_d":
                        case "ctb_bexhed_shield_e":
                        case "ctb_bexhed_shield_f":
                        case "ctb_bexhed_shield_g":
                        case "ctb_bexhed_shield_h":
                        case "ctb_bexhed_shield_i":
                        case "ctb_bexhed_shield_j":
                        case "ctb_bexhed_shield_k":
                        case "ctb_bexhed_shield_l":
                        case "ctb_bexhed_shield_m":
                        case "ctb_bexhed_shield_n":
                        case "ctb_bexhed_shield_o":

                        case "ctb_aecaps_shield_01":
                        case "ctb_aecaps_shield_02":
                        case "ctb_aecaps_shield_03":
                        case "ctb_aecaps_shield_04":
                        case "ctb_aecaps_shield_05":
                        case "ctb_aecaps_shield_06":
                        case "ctb_aecaps_shield_07":
                        case "ctb_aecaps_shield_08":
                        case "ctb_aecaps_shield_09":
                        case "ctb_aecaps_shield_10":
                        case "ctb_aecaps_shield_11":
                        case "ctb_aecaps_shield_12":
                        case "ctb_aecaps_shield_13":
                        case "ctb_aecaps_shield_14":
                        case "ctb_aecaps_shield_15":
                        case "ctb_aecaps_shield_16":
                        case "ctb_aecaps_shield_17":
                        case "ctb_aecaps_shield_18":
                        case "ctb_aecaps_shield_19":
                        case "ctb_aecaps_shield_20":
                        case "ctb_aecaps_shield_21":
                        case "ctb_aecaps_shield_22":
                        case "ctb_aecaps_shield_23":
                        case "ctb_aecaps_shield_24":
                        case "ctb_aecaps_shield_25":
                        case "ctb_aecaps_shield_26":
                        case "ctb_aecaps_shield_27":
                        case "ctb_aecaps_shield_28":
                        case "ctb_aecaps_shield_29":
                        case "ctb_aecaps_shield_30":
                        case "ctb_aecaps_shield_31":
                        case "ctb_aecaps_shield_32":
                        case "ctb_aecaps_shield_33":
                        case "ctb_aecaps_shield_34":
                        case "ctb_aecaps_shield_35":
                        case "ctb_aecaps_shield_36":
                        case "ctb_aecaps_shield_37":
                        case "ctb_aecaps_shield_38":
                        case "ctb_aecaps_shield_39":
                        case "ctb_aecaps_shield_40":
                        case "ctb_aecaps_shield_41":
                        case "ctb_aecaps_shield_42":
                        case "ctb_aecaps_shield_43":
                        case "ctb_aecaps_shield_44":
                        case "ctb_aecaps_shield_45":
                        case "ctb_aecaps_shield_46":
                        case "ctb_aecaps_shield_47":
                        case "ctb_aecaps_shield_48":
                        case "ctb_aecaps_shield_49":
                            shield.addListener(new CTBShieldModuleAI(shield));
                            break;

                    }
                }
                ship.setCustomData("CTB_ShieldsInit", true);
            } else {
                ship.setCustomData("CTB_ShieldsInit", true);
            }
        }




        // The status readout is built only for the player's ship.
        if (ship == engine.getPlayerShip()) {
            int count = 0;
            int count2 = 0;
            // Storage is the cargo quantity of red crystal, truncated to int, and stays 0 when no
            // cargo is found.
            if(CjyToolClass.getCargo(Global.getCombatEngine(),ship)!=null) count2 = (int) CjyToolClass.getCargo(Global.getCombatEngine(),ship).getCommodityQuantity("ctb_red_crystal");
            String des = "";
            // Starts true and becomes false as soon as any supply or storage is found; it is
            // passed as the status's debuff flag, so the line shows as a debuff only when nothing
            // is available.
            boolean isGood = true;
            // Real campaign battles read supply from the tracked item data, while missions and
            // simulations query the engine directly.
            if (!engine.isMission()&&!engine.isSimulation()&&engine.isInCampaign()&&!engine.isInCampaignSim()) {
                // Both keys are the same string; a custom data value overrides the item data
                // count, but it is only consulted when the item data holds that key.
                String key1 = "playerctb_red_crystal";
                String key2 = "playerctb_red_crystal";
                if (CjyToolClass.getCombatItemData().containsKey(key1)) {
                    count = CjyToolClass.getCombatItemData().get(key1).get();
                    if (CjyToolClass.getCustomData().containsKey(key2)) count = (int) CjyToolClass.getCustomData().get(key2);
                }
                // Example: supply 3 and disposable 2 gives the supply text followed by "3+2 ".
                // With supply 0, the text is skipped and only "+2 " is added.
                if(count>0) {
                    des += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Supply", false) + count;
                    isGood = false;
                }

                if (CjyToolClass.getPlayerDisposableCombatItem() != null && CjyToolClass.getPlayerDisposableCombatItem().containsKey("ctb_red_crystal")) {
                    int count_here = CjyToolClass.getPlayerDisposableCombatItem().get("ctb_red_crystal");
                    if (count_here > 0) {
                        if (isGood) isGood = false;
                        des += "+" + count_here;
                    }
                }

                des += " ";
            }
            else {

                // Outside the campaign, the count comes from checkItemInCombat using the ship's
                // faction, id and cargo.
                String Faction = CjyToolClass.getFactionIDFromShip(engine,ship);

                count = CjyToolClass.checkItemInCombat(engine,"ctb_red_crystal",ship.getId(),Faction, CjyToolClass.getCargo(Global.getCombatEngine(),ship),ship);
                des += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Supply", false) + count+" ";
                if(count>0) isGood=false;
            }

            des += CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Usable_Storage", false) + " "+count2;
            // Negative storage replaces the whole built text with the error text and the raw
            // value.
            if(count2<0) des = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Error_Storage", false) + count2;
            if(isGood&&count2>0) isGood=false;


            Map<ShipAPI, Object> StatusDataKey;

            // Engine custom data holds a map from ship to a one-element array whose Object is the
            // status key, created lazily, so each frame updates the same status entry instead of
            // adding a new one.
            if (!engine.getCustomData().containsKey("CTBEroFuelStorageStatusData")) {
                engine.getCustomData().put("CTBEroFuelStorageStatusData", new HashMap<>());
            }
            StatusDataKey = (Map<ShipAPI, Object>) engine.getCustomData().get("CTBEroFuelStorageStatusData");

            if (!StatusDataKey.containsKey(ship)) {
                Object[] objectNum = new Object[1];
                for (int i = 0; i < objectNum.length; i++) {
                    objectNum[i] = new Object();
                }
                StatusDataKey.put(ship, objectNum);
            }
            String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_EnergyCore_Icon");
            // The title is the commodity's display name and the body is the supply and storage
            // text built above.
            Global.getCombatEngine().maintainStatusForPlayerShip(((Object[]) StatusDataKey.get(ship))[0], spritename, (Global.getSettings().getCommoditySpec("ctb_red_crystal").getName()), des, isGood);
        }

    }

    /**
     * Overwrites any stored amount rather than adding to it.
     */
    public static void setTempFuel(ShipAPI ship, float num){
        ship.setCustomData("CTBEnergyCoreTempFuel",num);
    }

    /**
     * Consumes num only when at least that much is stored. Example: stored 5, asking 3 returns
     * true and leaves 2; asking 2 then empties it and removes the key; asking 1 then returns false
     * and changes nothing.
     */
    public static boolean getTempFuel(ShipAPI ship, float num){
        if(ship.getCustomData().containsKey("CTBEnergyCoreTempFuel")){
            float now=(float) ship.getCustomData().get("CTBEnergyCoreTempFuel");
            if(now>=num){
                now-=num;
                if(now>0)ship.setCustomData("CTBEnergyCoreTempFuel",now);else ship.removeCustomData("CTBEnergyCoreTempFuel");
                return true;
            }else return false;
        }else return false;
    }



    /**
     * A null variant counts as not mother.
     */
    public static boolean isMother(MutableShipStatsAPI stats){
        ShipVariantAPI var=stats.getVariant();

        if(var!=null){
            return var.hasHullMod("CTBMotherEnergyCore");
        }
        else {
            return false;
        }
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Non-mother ships lose half their flux capacity, e.g. 10000 becomes 5000. Dissipation
        // is multiplied by 1.5.
        if(!isMother(stats)){
            stats.getFluxCapacity().modifyMult(id,0.5F);
            stats.getFluxDissipation().modifyMult(id,1.5f);
        }
        // Only capital ships get +10% energy weapon range, whether or not they are mother cores.
        switch (hullSize) {
            case CAPITAL_SHIP:
                stats.getEnergyWeaponRangeBonus().modifyPercent(id,10f);
                break;
        }
    }

    /**
     * Fixed strings that are not read from the modifiers applied above, so changing those
     * multipliers does not update this text.
     */
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_01", false);
        if (index == 1) return "25%";
        if (index == 2) return "50%";
        if (index == 3) return "1.5";
        if (index == 4) return "20%";
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // Without a ship there is nothing to compute, so only the default description is shown.
        if (ship==null) return;
        float pad = 10f;

        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_02", false), Alignment.TMID, 4f);


        float fluxMulti=1;

        // Half the hull spec's base dissipation, truncated. Example: 500 gives 250, and for a
        // mother core the compound multiply below casts back to int, giving 125.
        int GenRate = (int)(ship.getHullSpec().getFluxDissipation()*0.5);
        // Both values are looked up by hull size; storage is the max fuel divided by 20 using
        // integer division, so 1000 gives 50.
        int CorePow = CTBEnergyCoreScript.maxpowMap.get(ship.getHullSize());
        int num=0;
        int storage_num = CTBEnergyCoreScript.maxfuelMap.get(ship.getHullSize())/20;
        int bast = 1;
        boolean isMother = isMother(ship.getMutableStats());
        if(isMother)GenRate*=0.5f;


        // Core count by size: frigate 1, destroyer 2, cruiser 3, capital 4, or 2 for a mother
        // core; any other size stays 0.
        if(ship.getHullSize() == ShipAPI.HullSize.FRIGATE){
            num=1;
        }
        if(ship.getHullSize() == ShipAPI.HullSize.DESTROYER){
            num=2;
        }
        if(ship.getHullSize() == ShipAPI.HullSize.CRUISER){
            num=3;
        }
        if(ship.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP){
            if(isMother){
                num=2;
            }else{
                num=4;
            }

        }


        String add = "";
        Color col = Color.GREEN;

        // With CTBCorePowerLimit, core power and the percent line are tripled and the text turns
        // red; the flux multiplier rises to 2 only when that hull mod is an s-mod or an s-modded
        // built-in.
        if (ship.getVariant().hasHullMod("CTBCorePowerLimit")){
            bast=3;
            add= CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_03", false);
            col=Color.RED;
            if(ship.getVariant().getSMods().contains("CTBCorePowerLimit")||ship.getVariant().getSModdedBuiltIns().contains("CTBCorePowerLimit")){
                fluxMulti=2;
            }
        }else{
            // Without the limit, non-mother cores show double and mother cores show half.
            if(!isMother){
                fluxMulti*=2f;
            }else{
                fluxMulti=0.5f;
            }
        }

        // Example: max flux 5000 with multiplier 2 is shown as "200%" and 10000.
        float fluxCapa = ship.getMaxFlux()*fluxMulti;


        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_04", false), pad,col,new String[]{(int)(fluxMulti*100)+"%",(int)(fluxCapa)+""});

        // Reads as count times per-core power, for example "3x 300" followed by the per-second
        // text when bast is 3 and power is 100.
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_05", false), pad,col,new String[]{""+num+"x "+ (CorePow*bast) + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_PerSecond", false)});
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_06", false), pad,col,new String[]{(100*bast)+"%",add});
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_07", false), pad, Misc.getHighlightColor(),new String[]{""+storage_num,""+num});
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBEnergyCore_08", false), pad, Misc.getHighlightColor(),new String[]{""+GenRate + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_PerSecond", false)});

        CjyToolClass.CombatItemData TempData = CjyToolClass.getCombatItemData().get("playerctb_red_crystal");

        // The supply section appears only once the player's red crystal entry exists in the combat
        // item data.
        if (TempData==null) return;


        tooltip.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Item_Supply", false), Alignment.TMID, 4f);
        tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Supply_Usage", false), pad);
        TooltipMakerAPI infoDisplayTT = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_red_crystal").getIconName(), 32f);
        // Tracked count plus any disposable amount, for example "4+2".
        String showCount = TempData.get() + "";
        if(CjyToolClass.getPlayerDisposableCombatItem() != null&&CjyToolClass.getPlayerDisposableCombatItem().containsKey("ctb_red_crystal")) {
            showCount+=("+"+CjyToolClass.getPlayerDisposableCombatItem().get("ctb_red_crystal"));
        }
        infoDisplayTT.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_Supply_Info", false), 0f, Color.lightGray, Misc.getHighlightColor(), new String[]{(Global.getSettings().getCommoditySpec("ctb_red_crystal").getName()), showCount});
        tooltip.addImageWithText(pad);

        // Dev mode adds a raw dump of the tracked red crystal data.
        if (Global.getSettings().isDevMode()) {
            tooltip.addPara("//DEV-MODE//", pad);
            tooltip.addPara(TempData.outputString("ctb_red_crystal"), pad);
            tooltip.addPara("////", pad);
        }
    }
}
