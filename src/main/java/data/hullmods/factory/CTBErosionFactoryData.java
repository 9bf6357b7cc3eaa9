/*
 * Tracks one fleet member's erosion-ammo production: loading heavy machinery, turning raw goods
 * into queued material, and turning that material into ammo in cargo. getInstance keeps one record
 * per member in the ErosionFactoryChecker map, so state carries over between calls. Each advance
 * step works in a fixed order: produce from queued material, wear the machines, refill the
 * material queue from cargo, then load at most one machine. The tooltip reads the same state,
 * including the mothball flag, so it reflects the most recent advance call.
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

public class CTBErosionFactoryData extends CTBBaseFactory {

    //重工机械（在ui显示的生产速度时用了）
    public float HeavyMachineNum = 0.0f;
    //需要的重工机械
    private final float needHeavyMachineNum;
    //待加工原料
    private float ProductingMaterial = 0.0f;

    /**
     * Holds fractional ammo between calls, because cargo only ever receives whole units.
     */
    private float ero_output = 0.0f;

    /**
     * Only advance updates this flag, so the tooltip shows the mothball state as of the last
     * advance call.
     */
    private boolean isMothballed;

    public final IntervalUtil interval = new IntervalUtil(1f, 1f);

    /**
     * Destroyers need 4 machines, cruisers 8 and capitals 12; every other size needs 0, which
     * makes the speed 0 and stops any machinery from ever being loaded.
     */
    public CTBErosionFactoryData(FleetMemberAPI member) {
        ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();

        if (hullSize == ShipAPI.HullSize.DESTROYER) {
            needHeavyMachineNum = 4;
        } else if (hullSize == ShipAPI.HullSize.CRUISER) {
            needHeavyMachineNum = 8;
        } else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
            needHeavyMachineNum = 12;
        } else {
            needHeavyMachineNum = 0;
        }
    }

    /**
     * Records are keyed by the member object; when no record exists and createNewOne is false this
     * returns null, so callers must handle that case.
     */
    public static CTBErosionFactoryData getInstance(FleetMemberAPI member, boolean createNewOne) {
        CTBFactoryChecker.ErosionFactoryChecker checker = CTBFactoryChecker.ErosionFactoryChecker.getChecker();

        if (!checker.getData().containsKey(member)) {
            if (!createNewOne) return null;

            CTBErosionFactoryData data = new CTBErosionFactoryData(member);
            checker.getData().put(member, data);

            return data;
        }
        return checker.getData().get(member);
    }


    @Override
    public float getProductSpeed(float multi) {
        // The rate is the loaded machines capped at the hull's need, times multi; a cruiser
        // holding 5 machines with multi 0.25 gets 1.25.
        return Math.min(HeavyMachineNum, needHeavyMachineNum) * multi;
    }

    @Override
    public float getTrueProductSpeed(float multi) {
        // The rate is further capped by queued material, so a speed of 1.25 with only 0.5 material
        // yields 0.5.
        return Math.min(getProductSpeed(multi), ProductingMaterial);
    }

    @Override
    public void advance(CargoAPI cargo, FleetMemberAPI member) {

        isMothballed = member.isMothballed();

        if (isMothballed) return;
        float cargo_max = cargo.getMaxCapacity();
        float cargo_now = cargo.getSpaceUsed();
        float e = cargo.getCommodityQuantity("ctb_erosion_ammo");
        // Production runs only while at least 10 units of cargo space are free and fewer than 200
        // ammo are held.
        if (cargo_now < cargo_max - 10 && e < 200.0f) {
            float machine_num = cargo.getCommodityQuantity("heavy_machinery");
            // Machines must already have been loaded by an earlier call; on the first call with
            // none loaded, only the loading step at the bottom takes effect.
            if (HeavyMachineNum > 0) {
                //计算真实产量，不能超过持有在使用原料
                float Real_Product_Speed = getProductSpeed(0.25f);
                float CanProduct;

                if (Real_Product_Speed > ProductingMaterial) {
                    CanProduct = ProductingMaterial;
                } else {
                    CanProduct = Real_Product_Speed;
                }

                ero_output = ero_output + CanProduct;
                ProductingMaterial -= CanProduct;//减去原材料

                // The comparison is strict, so exactly 1.0 waits for a later call; with 1.3
                // accumulated, 1 ammo is added and 0.3 is kept.
                if (ero_output > 1.0f) {
                    cargo.addCommodity("ctb_erosion_ammo", (int) ero_output);
                    ero_output -= (int) ero_output;
                }

                // Machines wear by 0.05 per unit produced, so producing 1.25 removes 0.0625; a
                // cruiser at 8 drops to 7.9375 and gets another machine loaded below, reaching
                // 8.9375, while getProductSpeed still caps at 8.
                HeavyMachineNum -= 0.05f * CanProduct;//使用重工机械

                //每批消耗 7 红晶、1 金属、1 有机物、1 稀有金属，换得 10 份待加工原料
                float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
                float metal_num = cargo.getCommodityQuantity("metals");
                float organics_num = cargo.getCommodityQuantity("organics");
                float rare_num = cargo.getCommodityQuantity("rare_metals");

                // Batches are taken until queued material is at least the current rate; with a
                // rate of 2 and 0.5 material left, one batch brings it to 10.5 and the loop stops.
                // Material used this call was already deducted above, so the refill serves the
                // next call.
                while (red_num >= 7.0f &&
                        metal_num >= 1.0f &&
                        organics_num >= 1.0f &&
                        rare_num >= 1.0f &&
                        ProductingMaterial < Real_Product_Speed) {
                    cargo.removeCommodity("ctb_red_crystal", 7);
                    red_num -= 7;

                    cargo.removeCommodity("metals", 1);
                    metal_num -= 1;

                    cargo.removeCommodity("organics", 1);
                    organics_num -= 1;

                    cargo.removeCommodity("rare_metals", 1);
                    rare_num -= 1;

                    ProductingMaterial += 10.0f;
                }
            }
            // At most one heavy machinery unit is loaded per call, however far below the need the
            // count is.
            if (HeavyMachineNum < needHeavyMachineNum) {
                if (machine_num >= 1.0f) {
                    HeavyMachineNum += 1.0f;
                    cargo.removeCommodity("heavy_machinery", 1);
                }
            }
        }
    }

    /**
     * Outside the campaign this shows a fixed note and returns, before any access to the sector or
     * the player fleet.
     */
    @Override
    public void addProductingTooltip(TooltipMakerAPI tooltip, float pad) {
        TooltipMakerAPI text;

        if (Global.getCurrentState() != GameState.CAMPAIGN) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04", false), 4f);
            return;
        }

        if (isMothballed) {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_07", false), 4f);
        } else {
            tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_08", false)
                    + (Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName()), 4f);
            // The rate row appears only while ammo is below 200, the same cap advance enforces; if
            // no machines are loaded, a hint is shown when the fleet holds machinery, otherwise a
            // shortage row.
            if (HeavyMachineNum != 0f) {
                if (Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("ctb_erosion_ammo") < 200f) {
                    text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getIconName(), 32);
                    text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_09", false),
                            0f, Color.lightGray, Misc.getHighlightColor(),
                            Global.getSettings().getCommoditySpec("ctb_erosion_ammo").getName(), String.format("%.2f", getTrueProductSpeed(0.25f)));

                    tooltip.addImageWithText(pad);
                }
            } else if (Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("heavy_machinery") > 0f) {
                tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_10", false), 4f);
            } else {
                addCommodityShortageTooltip(tooltip, "heavy_machinery");
            }

            if (Global.getSector().getPlayerFleet() != null) {
                CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                if (cargo != null) {
                    // Each shortage threshold is exactly one batch's requirement in advance: 7 red
                    // crystal and 1 each of metals, organics and rare metals.
                    if (cargo.getCommodityQuantity("ctb_red_crystal") < 7.0f) {
                        addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
                    }

                    if (cargo.getCommodityQuantity("metals") < 1.0f) {
                        addCommodityShortageTooltip(tooltip, "metals");
                    }

                    if (cargo.getCommodityQuantity("organics") < 1.0f) {
                        addCommodityShortageTooltip(tooltip, "organics");
                    }

                    if (cargo.getCommodityQuantity("rare_metals") < 1.0f) {
                        addCommodityShortageTooltip(tooltip, "rare_metals");
                    }
                }
            }
        }
    }
}
