/*
 * Turns metals, volatiles, organics and food in a fleet member's cargo into supplies, at a rate
 * set by installed heavy machinery. Instances are kept one per fleet member in the supply factory
 * checker's map and fetched through getInstance. Each advance call converts buffered material into
 * supplies, wears the machinery by the amount produced, tops the material buffer up from cargo and
 * installs at most one machinery unit. addProductingTooltip reads the mothball flag and the
 * buffers those calls leave behind.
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

import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;

public class CTBSupplyFactoryData extends CTBBaseFactory {
    public float HeavyMachineNum = 0f;
    private final float needHeavyMachineNum ;
    /**
     * Material already taken from cargo, counted in units of finished supplies; each batch of
     * inputs adds 10.
     */
    private float ProductingMaterial = 0f;
    /**
     * Fractional supplies carried between calls until a whole unit can be added to cargo.
     */
    private float supply_output = 0f;

    private boolean isMothballed = false;

    public final IntervalUtil interval = new IntervalUtil(1,1);
    /**
     * Machinery cap by hull size: destroyer 5, cruiser 10, capital 15, and 0 for anything else,
     * which makes the rate 0.
     */
    public CTBSupplyFactoryData(FleetMemberAPI member){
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
     * Returns the stored instance for this member, creating and storing one only when create is
     * true; a member with no instance otherwise gets null.
     */
    public static CTBSupplyFactoryData getInstance(FleetMemberAPI fleetMemberAPI, boolean create){
        CTBFactoryChecker.SupplyFactoryChecker checker = CTBFactoryChecker.SupplyFactoryChecker.getChecker();
        if(!checker.getData().containsKey(fleetMemberAPI)){
            if(create){
                CTBSupplyFactoryData data = new CTBSupplyFactoryData(fleetMemberAPI);
                checker.getData().put(fleetMemberAPI,data);
                return data;
            }else return null;
        }else{
            return checker.getData().get(fleetMemberAPI);
        }
    }

    @Override
    public void advance(CargoAPI myCargo,FleetMemberAPI member) {

        isMothballed = member.isMothballed();
        if(isMothballed)return;

        float cargo_max = myCargo.getMaxCapacity();
        float cargo_now = myCargo.getSpaceUsed();
        // Work runs only while more than 10 units of cargo space remain free.
        if (cargo_now < cargo_max - 10) {
            float machine_num = myCargo.getCommodityQuantity("heavy_machinery");

            // Produces min(rate, buffered material). For example, a cruiser with 10 machinery and
            // 10 buffered makes 10 supplies, wears the machinery by 0.1 to 9.9 and empties the
            // buffer.
            if (this.HeavyMachineNum > 0) {
                float Real_Product_Speed = getProductSpeed(1f);
                float CanProduct = 0;
                if(Real_Product_Speed > ProductingMaterial){
                    CanProduct = ProductingMaterial;
                }else{
                    CanProduct = Real_Product_Speed;
                }
                supply_output = supply_output + CanProduct;
                ProductingMaterial = ProductingMaterial - CanProduct;

                // Only a total above 1 is paid out, as its whole part; the fraction stays for
                // later calls.
                if (supply_output > 1) {
                    myCargo.addCommodity("supplies", (int) supply_output);
                    supply_output -= (int) supply_output;
                }

                HeavyMachineNum -= CanProduct * 0.01f;//设备耗损
                float metals_num = myCargo.getCommodityQuantity("metals");
                float volatiles_num = myCargo.getCommodityQuantity("volatiles");
                float organics_num = myCargo.getCommodityQuantity("organics");
                float food_num = myCargo.getCommodityQuantity("food");

                // Each batch takes 7 metals, 1 volatiles, 1 organics and 1 food for 10 material.
                // It repeats until the buffer reaches the rate or an input runs short, and the
                // local counts are decremented so the loop sees what remains.
                while (metals_num >= 7 && volatiles_num >= 1 && organics_num >= 1 && food_num >= 1 && ProductingMaterial < Real_Product_Speed) {
                    myCargo.removeCommodity("metals", 7f);
                    metals_num -= 7f;
                    myCargo.removeCommodity("volatiles", 1f);
                    volatiles_num -= 1f;
                    myCargo.removeCommodity("organics", 1f);
                    organics_num -= 1f;
                    myCargo.removeCommodity("food", 1f);
                    food_num -= 1f;
                    ProductingMaterial += 10;
                }

            }
            // Installs one unit per call while below the cap; continuing the example, 9.9 becomes
            // 10.9 and the rate stays capped at 10. From zero, a cruiser needs ten calls to reach
            // full rate, and production starts on the call after the first unit arrives.
            if(HeavyMachineNum < needHeavyMachineNum && machine_num >= 1f){
                HeavyMachineNum += 1f ;
                myCargo.removeCommodity("heavy_machinery", 1f);
            }
        }
    }

    /**
     * Outside the campaign it shows a fixed message. Otherwise it reports the mothballed state, or
     * the target with its rate or missing machinery, then a hint for each input the player fleet's
     * cargo holds too little of for one batch.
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
            String target = "supplies";
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_08",false) + Global.getSettings().getCommoditySpec(target).getName(), 4f);
            // This is an exact zero check, so fractionally worn machinery still shows the rate.
            if (HeavyMachineNum == 0) {
                addCommodityShortageTooltip(tooltip, "heavy_machinery");
            } else {

                TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(target).getIconName(), 32f);
                text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_09", false), 0f,
                        Color.lightGray,
                        Misc.getHighlightColor(),
                        new String[]{
                                Global.getSettings().getCommoditySpec(target).getName(),
                                String.format("%.2f", getTrueProductSpeed(1f))
                        });
                tooltip.addImageWithText(pad);
            }
            if (Global.getSector().getPlayerFleet() != null) {
                CargoAPI cargoAPI = Global.getSector().getPlayerFleet().getCargo();
                if (cargoAPI != null) {
                    if (cargoAPI.getCommodityQuantity("metals") < 7) {
                        addCommodityShortageTooltip(tooltip, "metals");
                    }

                    if (cargoAPI.getCommodityQuantity("volatiles") < 1) {
                        addCommodityShortageTooltip(tooltip, "volatiles");
                    }

                    if (cargoAPI.getCommodityQuantity("organics") < 1) {
                        addCommodityShortageTooltip(tooltip, "organics");
                    }

                    if (cargoAPI.getCommodityQuantity("food") < 1) {
                        addCommodityShortageTooltip(tooltip, "food");
                    }
                }
            }
        }

    }

    /**
     * The rate is limited by buffered material as well as machinery, so an empty buffer shows 0
     * even with full machinery.
     */
    @Override
    public float getTrueProductSpeed(float multi) {
        return Math.min(getProductSpeed(multi), ProductingMaterial);
    }

    /**
     * Installed machinery capped at needHeavyMachineNum, times the multiplier.
     */
    @Override
    public float getProductSpeed(float multi) {
        return Math.min(HeavyMachineNum,needHeavyMachineNum) * multi ;
    }
}
