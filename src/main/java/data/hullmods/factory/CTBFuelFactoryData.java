/*
 * Models one ship's onboard fuel plant: fitted heavy machinery sets a production rate, a material
 * buffer refilled from red crystal and volatiles limits it, and produced fuel is accumulated and
 * moved into cargo in whole units. Instances live in FuelFactoryChecker's map through getInstance,
 * and that checker refunds the fitted machinery when the hull mod is removed. Each advance call
 * runs one production step and records the mothball state that the tooltip reads.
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

public class CTBFuelFactoryData extends CTBBaseFactory {
	//已装配的重型机械数目
	public float HeavyMachineNum = 0f;
	//需要的重型机械数目，按照舰船大小来的
	private final float needHeavyMachineNum;

	//生产中的材料量，由红水晶原石和挥发物补充
	private float ProductingMaterial = 0f;
	//输出的未计入的燃料数量，记录小于1的浮点数百分比
	private float fuel_output = 0f;
	private boolean isMothballed;
	public final IntervalUtil interval = new IntervalUtil(1f,1f);

	//get product speed: 重型机械的影响 * x * ( 大小一致满配为 1 ) 所以 Speed要乘以生产效率
	@Override
	public float getProductSpeed(float multi){
		// Machines beyond the hull size's need add no speed. Example: a cruiser needs 2, so with
		// 2.5 fitted and multi 12 the speed is 24.
		return Math.min(HeavyMachineNum,needHeavyMachineNum) * multi;
	}

	//get trueProdcutSpeed: 燃料容量影响* x 所以TrueSpeed要乘以生产效率
	@Override
	public float getTrueProductSpeed(float multi){
		// Also capped by the material on hand, e.g. speed 24 with 6 material gives 6.
		return Math.min(getProductSpeed(multi), ProductingMaterial);
	}

	/**
	 * Destroyer needs 1, cruiser 2, capital 3; any other size needs 0, which keeps getProductSpeed
	 * at 0.
	 */
	public CTBFuelFactoryData(FleetMemberAPI member){
		ShipAPI.HullSize hullSize = member.getHullSpec().getHullSize();
		if (hullSize == ShipAPI.HullSize.DESTROYER) {
			needHeavyMachineNum = 1f;
		}
		else if (hullSize == ShipAPI.HullSize.CRUISER) {
			needHeavyMachineNum = 2f;
		} else if (hullSize == ShipAPI.HullSize.CAPITAL_SHIP) {
			needHeavyMachineNum = 3f;
		}
		else {
			needHeavyMachineNum = 0f;
		}
	}

	/**
	 * With createNewOne false, an untracked member gets null instead of a newly registered entry.
	 */
	public static CTBFuelFactoryData getInstance(FleetMemberAPI member, boolean createNewOne){
		CTBFactoryChecker.FuelFactoryChecker checker = CTBFactoryChecker.FuelFactoryChecker.getChecker();
		if(!checker.getData().containsKey(member)){
			if(!createNewOne)return null;
			CTBFuelFactoryData data = new CTBFuelFactoryData(member);
			checker.getData().put(member, data);
			return data;
		}
		return checker.getData().get(member);
	}

	@Override
	public void advance(CargoAPI cargo, FleetMemberAPI member) {
		// Stored before the early return so the tooltip can show the mothballed text.
		isMothballed = member.isMothballed();
		if(isMothballed)return;

		//货仓剩余燃料空间
		float cargo_max = cargo.getMaxFuel();
		float cargo_now = cargo.getFuel();
		// Production and machine fitting only run while the fuel hold has more than 10 units free.
		if (cargo_now < cargo_max - 10f) {
			// Read before production; the refill loop touches only crystal and volatiles, so this
			// count is still current when fitting below.
			float machine_num = cargo.getCommodityQuantity("heavy_machinery");   //机械数量

			//生产
			//生产速度，受重型机械数影响
			if (HeavyMachineNum > 0) {
				// Worked tick for a cruiser with 2 fitted and 30 material: speed 24, 24 fuel
				// produced, material drops to 6, wear of 0.005*24 = 0.12 leaves 1.88 machines,
				// then the loop spends one crystal and one volatiles to reach 26 material.
				float Real_Product_Speed = getProductSpeed(12f);
				//果实际速度，高于剩余材料，则按照剩余速度计算
				float CanProduct;
				if (Real_Product_Speed > ProductingMaterial) {
					CanProduct = ProductingMaterial;
				} else {
					CanProduct = Real_Product_Speed;
				}
				//生产的燃料
				fuel_output += CanProduct;
				//生产耗尽材料
				ProductingMaterial -= CanProduct;
				//输出的燃料累积量超过 1 个的燃料进仓库
				if (fuel_output > 1f) {
					cargo.addCommodity("fuel", (int) fuel_output);
					// Keeps only the fractional remainder for later ticks.
					fuel_output -= (int) fuel_output;
				}
				//重型机械的磨损与产量成正比
				HeavyMachineNum -= 0.005f * CanProduct;

				//生产材料不够时自动补充
				float red_num = cargo.getCommodityQuantity("ctb_red_crystal");
				float volatiles_num = cargo.getCommodityQuantity("volatiles");

				//每份红水晶原石和挥发物补充 20 点材料，直到材料足够当前生产速度或原料耗尽
				while (red_num >= 1f && volatiles_num >= 1f && ProductingMaterial < Real_Product_Speed) {
					cargo.removeCommodity("ctb_red_crystal", 1f);
					red_num -= 1f;
					cargo.removeCommodity("volatiles", 1f);
					volatiles_num -= 1f;
					ProductingMaterial += 20f;
				}
			}
			//消耗重型机械
			//如果没有需求的数量多：
			if (HeavyMachineNum < needHeavyMachineNum) {
				//如果还有重型机械，则取 1 个装配
				if (machine_num >= 1f) {
					HeavyMachineNum += 1f;
					cargo.removeCommodity("heavy_machinery", 1f);
				}
			}
		}
	}

	@Override
	public void addProductingTooltip(TooltipMakerAPI tooltip, float pad){
		if(Global.getCurrentState()!= GameState.CAMPAIGN){
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyDroneUnit_04",false), 4f);
			return;
		}
		if(isMothballed){
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_07",false), 4f);
		}
		else {
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_11",false)+Global.getSettings().getCommoditySpec("fuel").getName(), 4f);
			// Compares to exactly zero, so a worn count such as 0.3 still takes the rate branch.
			if (HeavyMachineNum == 0f) {
				//no heavy machine
				addCommodityShortageTooltip(tooltip, "heavy_machinery");
			} else {
				TooltipMakerAPI text = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec("fuel").getIconName(), 32);
				// Shows getTrueProductSpeed, so the displayed rate falls when material is short.
				text.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBSupplyFactory_09",false), 0f, Color.lightGray, Misc.getHighlightColor(), Global.getSettings().getCommoditySpec("fuel").getName(), String.format("%.2f", getTrueProductSpeed(12f)));
				tooltip.addImageWithText(pad);
			}
			if (Global.getSector().getPlayerFleet() != null) {
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				if (cargo != null) {
					// Shortage lines check the player fleet's cargo for less than 1 unit, whatever
					// the free fuel space.
					if (cargo.getCommodityQuantity("ctb_red_crystal") < 1f) {//resource short
						addCommodityShortageTooltip(tooltip, "ctb_red_crystal");
					}
					if (cargo.getCommodityQuantity("volatiles") < 1f) {
						addCommodityShortageTooltip(tooltip, "volatiles");
					}
				}
			}
		}
	}

}
