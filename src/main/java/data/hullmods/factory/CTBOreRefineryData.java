/*
 * Turns ores in a fleet member's cargo into metals, rare metals, red crystal and organics, at a
 * rate set by installed heavy machinery, and describes that work in a tooltip. Instances are kept
 * one per fleet member in the ore refinery checker's map and fetched through getInstance. Each
 * advance call refines from four internal ore buffers, adds whole units of output to cargo, wears
 * down the machinery, refills one buffer from cargo through pickOre and restocks machinery. The
 * ore type pickOre last loaded and the mothball flag carry over between calls, and
 * addProductingTooltip reads them.
 */
package data.hullmods.factory;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;

public class CTBOreRefineryData extends CTBBaseFactory{
    /**
     * Machinery currently installed. Every refining rate is min(this, needHeavyMachineNum) times a
     * multiplier, and each unit of output wears it down by a fraction, so once work begins it is
     * rarely a whole number.
     */
    public float HeavyMachineNum = 0F;
    /**
     * Machinery cap set by hull size; installing more than this does not raise any rate.
     */
    private final float needHeavyMachineNum ;
    /**
     * Ore already taken from cargo and waiting to be refined, one buffer per ore type (ore,
     * rare_ore, ctb_ore, ctb_rare_ore); each call drains at most that type's rate.
     */
    private float ProductingOre = 0f;
    private float ProductingRareOre = 0f;
    private float ProductingBlueOre = 0f;
    private float ProductingPurpuleOre = 0f;

    /**
     * Fractional output carried between calls; only whole units are added to cargo and the
     * remainder stays here.
     */
    private float output_Metal = 0f;
    private float output_Rare_Metal = 0f;
    private float output_RedOre = 0f;
    private float output_Organic = 0f;

    /**
     * Commodity id of the ore type pickOre last loaded, or null when its last call found nothing
     * it could load; the tooltip uses it to show what is being refined.
     */
    private String Ref_oreString = null;

    /**
     * Copied from the member on each advance call so the tooltip can report the mothballed state.
     */
    private boolean isMothballed ;

    public final IntervalUtil interval = new IntervalUtil(1,1);

    /**
     * Destroyer 5, cruiser 10, capital 15; any other hull size gets 0, which makes every refining
     * rate 0.
     */
    public CTBOreRefineryData(FleetMemberAPI member){
        if (member.getHullSpec().getHullSize() == ShipAPI.HullSize.DESTROYER) {
            needHeavyMachineNum = 5;
        } else if (member.getHullSpec().getHullSize() == ShipAPI.HullSize.CRUISER) {
            needHeavyMachineNum = 10;
        } else if (member.getHullSpec().getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP) {
            needHeavyMachineNum = 15;
        } else {
            needHeavyMachineNum = 0;
        }
    }

    /**
     * Returns the stored instance for this member. When there is none, it creates and stores one
     * only if create is true and otherwise returns null.
     */
    public static CTBOreRefineryData getInstance(FleetMemberAPI fleetMemberAPI, boolean create){
        CTBFactoryChecker.OreRefineryChecker checker = CTBFactoryChecker.OreRefineryChecker.getChecker();
        CTBOreRefineryData data;
        if(!checker.getData().containsKey(fleetMemberAPI)){
            if(create){
                data = new CTBOreRefineryData(fleetMemberAPI);
                checker.getData().put(fleetMemberAPI,data);
                return data;
            }else return null;
        }else{
            return checker.getData().get(fleetMemberAPI);
        }
    }

    /**
     * Rate for a given multiplier. For example, a cruiser with 10 machinery gives 10 for ore and
     * ctb_ore (1), 4 for ctb_rare_ore (0.4) and 2 for rare_ore (0.2).
     */
    @Override
    public float getTrueProductSpeed(float multi) {
        return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
    }

    /**
     * Same formula as getTrueProductSpeed in this class.
     */
    @Override
    public float getProductSpeed(float multi) {
        return Math.min(this.HeavyMachineNum, this.needHeavyMachineNum) * multi;
    }

    @Override
    public void advance(CargoAPI myCargo, FleetMemberAPI member) {

        // Mothballed members do no work at all, not even machinery restocking.
        isMothballed = member.isMothballed();
        if(isMothballed)return;

        float cargo_max = myCargo.getMaxCapacity();
        float cargo_now = myCargo.getSpaceUsed();
        // Refining and restocking both happen only while more than 50 units of cargo space remain
        // free.
        if (cargo_now <cargo_max - 50) {
            // Read before refining, so the restock check below sees the quantity from the start of
            // this call.
            float machine_num = myCargo.getCommodityQuantity("heavy_machinery");

            // No refining happens until machinery is installed. Starting from zero, only the
            // restock below can run on the first call, so output begins on the next call.
            if (this.HeavyMachineNum > 0) {

                // Each buffer is drained by at most its rate, or completely if it holds less. For
                // example, 4 ctb_rare_ore buffered at rate 4 refines all 4.
                float RefOre;
                if(getTrueProductSpeed(1f) > ProductingOre){
                    RefOre = ProductingOre;
                }else{
                    RefOre = getTrueProductSpeed(1f);
                }
                float RefRareOre ;
                if(getTrueProductSpeed(0.2f) > ProductingRareOre){
                    RefRareOre = ProductingRareOre;
                }else{
                    RefRareOre = getTrueProductSpeed(0.2f);
                }
                float RefBlueOre ;
                if(getTrueProductSpeed(1f) > ProductingBlueOre){
                    RefBlueOre = ProductingBlueOre;
                }else{
                    RefBlueOre = getTrueProductSpeed(1f);
                }
                float RefPurpleOre ;
                if(getTrueProductSpeed(0.4f) > ProductingPurpuleOre){
                    RefPurpleOre = ProductingPurpuleOre;
                }else{
                    RefPurpleOre = getTrueProductSpeed(0.4f);
                }

                // Yields per refined unit: ore gives 1 metal and rare_ore gives 1 rare metal.
                // Ctb_ore gives 0.3 metal, 0.1 rare metal, 0.1 red crystal and 0.5 organics, and
                // ctb_rare_ore gives 0.3, 0.12, 0.35 and 0.4 of the same. So 4 ctb_rare_ore yields
                // 1.2 metal, 0.48 rare metal, 1.4 red crystal and 1.6 organics.
                output_Metal = output_Metal + RefOre + RefBlueOre * 0.3f + RefPurpleOre * 0.3f ;
                output_Rare_Metal = output_Rare_Metal + RefRareOre + RefBlueOre * 0.1f + RefPurpleOre * 0.12f;
                output_RedOre = output_RedOre  + RefBlueOre * 0.1f + RefPurpleOre * 0.35f;
                output_Organic = output_Organic  + RefBlueOre * 0.5f + RefPurpleOre * 0.4f;
                ProductingOre = ProductingOre - RefOre;
                ProductingRareOre = ProductingRareOre - RefRareOre;
                ProductingBlueOre = ProductingBlueOre - RefBlueOre;
                ProductingPurpuleOre = ProductingPurpuleOre - RefPurpleOre;

                // A buffer is paid out only when it is above 1, and only its whole part.
                // Continuing the example, 1.2 metal adds 1 metal, costs 0.001 machinery and leaves
                // 0.2. The cast binds before the multiply, so wear is charged per whole unit paid
                // out.
                if (output_Metal > 1) {
                    myCargo.addCommodity("metals", (int) output_Metal);
                    HeavyMachineNum -= (int) output_Metal * 0.001f;
                    output_Metal -= (int) output_Metal;

                }
                if (output_Rare_Metal > 1){
                    myCargo.addCommodity("rare_metals", (int) output_Rare_Metal);
                    HeavyMachineNum -= (int) output_Rare_Metal * 0.001f;
                    output_Rare_Metal -= (int) output_Rare_Metal;

                }
                if (output_RedOre > 1) {
                    myCargo.addCommodity("ctb_red_crystal", (int) output_RedOre);
                    // Red crystal wears the machinery five times faster per unit than the other
                    // outputs.
                    HeavyMachineNum -= (int) output_RedOre * 0.005f;
                    output_RedOre -= (int) output_RedOre;

                }
                if (output_Organic > 1) {
                    myCargo.addCommodity("organics", (int) output_Organic);
                    HeavyMachineNum -= (int) output_Organic * 0.001f;
                    output_Organic -= (int) output_Organic;

                }
                // The refill runs after refining, so newly loaded ore is first refined on the next
                // call.
                pickOre(myCargo);
            }
            // Restock installs a full needHeavyMachineNum batch at once. It runs only while below
            // the cap and when cargo holds strictly more than that batch; for example, a cruiser
            // at 9.9 with 11 machinery in cargo goes to 19.9 and removes 10.
            if (this.HeavyMachineNum < this.needHeavyMachineNum && machine_num > needHeavyMachineNum) {
                this.HeavyMachineNum += this.needHeavyMachineNum;
                myCargo.removeCommodity("heavy_machinery", this.needHeavyMachineNum);
            }
        }
    }


    /**
     * Water owed for ctb_ore and ctb_rare_ore batches, 0.1 per batch; one unit is deducted from
     * cargo whenever it has passed 1.
     */
    private float usingwater = 0f;

    /**
     * Loads at most one batch of one ore type per call, trying ctb_rare_ore, then ctb_ore, then
     * rare_ore, then ore, and each batch also takes one volatiles. The first type with stock and
     * inputs is chosen even when its buffer is already full; in that case the method returns
     * without loading and leaves Ref_oreString as it was.
     */
    private void pickOre(CargoAPI myCargo) {
        float ore_num = myCargo.getCommodityQuantity("ore");
        float rare_ore_num = myCargo.getCommodityQuantity("rare_ore");
        float blue_num = myCargo.getCommodityQuantity("ctb_ore");
        float purple_num = myCargo.getCommodityQuantity("ctb_rare_ore");
        float volatiles_num = myCargo.getCommodityQuantity("volatiles");
        // Water is only required when the hasAoTD flag is set.
        boolean usewater = CTBModPlugin.hasAoTD;

        boolean waterenough = false;
        if (usewater) {
            float water_num = myCargo.getCommodityQuantity("water");
            // Holding at least one water counts as enough. The owed water is settled here one unit
            // at a time, even on calls that go on to load nothing.
            if (water_num >= 1) {
                if(usingwater > 1f) {//消耗1的水分，积攒一定量扣除而已
                    myCargo.removeCommodity("water", 1);
                    usingwater -= 1f;
                }
                waterenough = true;
            }
        }else{
            waterenough = true;
        }

        if (purple_num > 0 && volatiles_num >= 1 && waterenough) {
            if (ProductingPurpuleOre >= getTrueProductSpeed(0.4f)) return;

            // Batch sizes are 10 for ctb_rare_ore and ctb_ore, 4 for rare_ore and 16 for ore, or
            // all that cargo holds if it has less.
            if (purple_num > 10) {
                myCargo.removeCommodity("ctb_rare_ore", 10);
                ProductingPurpuleOre += 10;
            } else {
                myCargo.removeCommodity("ctb_rare_ore", purple_num);
                ProductingPurpuleOre += purple_num;
            }
            myCargo.removeCommodity("volatiles", 1);
            if(usewater)usingwater+=0.1f;
            Ref_oreString = "ctb_rare_ore";
        } else if (blue_num > 0 && volatiles_num >= 1 && waterenough) {
            if (ProductingBlueOre >= getTrueProductSpeed(1f)) return;
            if (blue_num > 10) {
                myCargo.removeCommodity("ctb_ore", 10);
                ProductingBlueOre += 10;
            } else {
                myCargo.removeCommodity("ctb_ore", blue_num);
                ProductingBlueOre += blue_num;
            }
            myCargo.removeCommodity("volatiles", 1);
            if(usewater)usingwater+=0.1f;
            Ref_oreString = "ctb_ore";
        } else if (rare_ore_num > 0 && volatiles_num >= 1) {
            if (ProductingRareOre >= getTrueProductSpeed(0.2f)) return;

            if (rare_ore_num > 4) {
                myCargo.removeCommodity("rare_ore", 4);
                ProductingRareOre += 4;
            } else {
                myCargo.removeCommodity("rare_ore", rare_ore_num);
                ProductingRareOre += rare_ore_num;
            }
            myCargo.removeCommodity("volatiles", 1);
            Ref_oreString ="rare_ore";
        } else if (ore_num > 0 && volatiles_num >= 1) {
            if (ProductingOre >= getTrueProductSpeed(1f)) return;
            if (ore_num > 16) {
                myCargo.removeCommodity("ore", 16);
                ProductingOre += 16;
            } else {
                myCargo.removeCommodity("ore", ore_num);
                ProductingOre += ore_num;
            }
            myCargo.removeCommodity("volatiles", 1);
            Ref_oreString ="ore";
        }else{
            // Null here makes the tooltip show the idle message and the missing-input hints.
            Ref_oreString =null;
        }
    }

    /**
     * Outside the campaign it shows a fixed message. Otherwise it reports, in order: mothballed,
     * missing machinery, idle, or the current ore with its inputs and refining rate. Shortage
     * hints are checked against the player fleet's cargo.
     */
    @Override
    public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
        if (Global.getCurrentState() != GameState.CAMPAIGN) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04",false), 4f);
            return;
        }
        if (isMothballed) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_07",false), 4f);
        } else {
            // This is an exact zero check, so machinery worn down to a fraction still counts as
            // installed here.
            if (HeavyMachineNum == 0) {
                addCommodityShortageTooltip(tooltip, "heavy_machinery");
            } else if(Ref_oreString == null){
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_12",false), 4f);
            }else {
                // Plain ore and rare_ore show only the volatiles input; ctb_ore and ctb_rare_ore
                // also show water when hasAoTD is set.
                if(!Ref_oreString.equals("ctb_ore") && !Ref_oreString.equals("ctb_rare_ore")) {
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32f);

                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_13", false), 0f,
                            Color.lightGray,
                            Misc.getHighlightColor(),
                            new String[]{
                                    Global.getSettings().getCommoditySpec(Ref_oreString).getName(),
                                    Global.getSettings().getCommoditySpec("volatiles").getName()
                            });
                    tooltip.addImageWithText(pad);
                }else{
                    TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("volatiles").getIconName(), 32f);

                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_13", false), 0f,
                            Color.lightGray,
                            Misc.getHighlightColor(),
                            new String[]{
                                    Global.getSettings().getCommoditySpec(Ref_oreString).getName(),
                                    Global.getSettings().getCommoditySpec("volatiles").getName()
                            });
                    tooltip.addImageWithText(pad);

                    if(CTBModPlugin.hasAoTD){
                        text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("water").getIconName(), 32f);

                        text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_13", false), 0f,
                                Color.lightGray,
                                Misc.getHighlightColor(),
                                new String[]{
                                        Global.getSettings().getCommoditySpec(Ref_oreString).getName(),
                                        Global.getSettings().getCommoditySpec("water").getName()
                                });
                        tooltip.addImageWithText(pad);
                    }
                }

                // The shown rate uses the same multiplier as refining for that ore type and is
                // formatted to two decimals; rare_ore on a full cruiser shows 2.00.
                if(Ref_oreString.equals("ctb_ore")){
                    addOreRefiningTooltip(
                            tooltip,
                            "ctb_ore",
                            String.format("%.2f",getTrueProductSpeed(1f))
                    );

                }else if (Ref_oreString.equals("ctb_rare_ore")) {
                    addOreRefiningTooltip(
                            tooltip,
                            "ctb_rare_ore",
                            String.format("%.2f",getTrueProductSpeed(0.4f))
                    );

                }else if (Ref_oreString.equals("rare_ore")) {
                    addOreRefiningTooltip(
                            tooltip,
                            "rare_ore",
                            String.format("%.2f",getTrueProductSpeed(0.2f))
                    );

                }else if (Ref_oreString.equals("ore")) {
                    addOreRefiningTooltip(
                            tooltip,
                            "ore",
                            String.format("%.2f",getTrueProductSpeed(1f))
                    );
                }

            }
            if (Global.getSector().getPlayerFleet() != null) {
                CargoAPI cargoAPI = Global.getSector().getPlayerFleet().getCargo();
                // Shortage hints appear only when the last pickOre call loaded nothing, and the
                // water hint also needs ctb_ore or ctb_rare_ore on hand.
                if (cargoAPI != null &&
                        Ref_oreString == null) {

                    if (cargoAPI.getCommodityQuantity("volatiles") < 1) {
                        addCommodityShortageTooltip(tooltip, "volatiles");
                    }

                    if(CTBModPlugin.hasAoTD){
                        if ((cargoAPI.getCommodityQuantity("ctb_ore") >=1 || cargoAPI.getCommodityQuantity("ctb_rare_ore")>=1) && cargoAPI.getCommodityQuantity("water") < 1) {
                            addCommodityShortageTooltip(tooltip, "water");
                        }
                    }
                }
            }
        }
    }

}
