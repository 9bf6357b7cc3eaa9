/*
 * A submarket that takes only two commodity ids, free of charge, and keeps nothing. On each
 * unpaused advance call it empties its cargo of commodity stacks, passing each id and whole-number
 * count to CjyToolClass.addPlayerDisposableCombatItem. The legality checks refuse all ships and
 * every other commodity. The stockpile limit comes from the base open-market limit, with a seeded
 * random spread and a stability scale.
 */
package data.scripts.campaign.econ.submarkets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CoreUIAPI;
import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.BaseSubmarketPlugin;
import com.fs.starfarer.api.impl.campaign.submarkets.OpenMarketPlugin;

import data.libs.CjyToolClass;

import java.util.Random;

public class CTBSupplySubmarketPlugin extends BaseSubmarketPlugin {

	
	public boolean isFreeTransfer() {
		return true;
	}
	
	
	@Override
	public CargoAPI getCargo() {
		// Cargo is made on first access, with mothballed ship storage tied to the submarket's
		// faction.
		if (cargo == null) {
			cargo = Global.getFactory().createCargo(true);
			cargo.initMothballedShips(submarket.getFaction().getId());
		}
		return cargo;
	}
		
	public void advance(float amount) {
        if(Global.getSector()==null||Global.getSector().isPaused())return;
        // The loop walks a copy of the stacks, because removeStack changes the cargo while the
        // loop is still running.
        for(CargoStackAPI stack:getCargo().getStacksCopy()){
            if (stack.isCommodityStack()){
                String id =stack.getCommodityId();
                // The size is cut to an int, so a fractional part of a stack is removed without
                // being passed on.
                int num =(int)stack.getSize();
                CjyToolClass.addPlayerDisposableCombatItem(id,num);
                getCargo().removeStack(stack);
            }
        }
	}
	
	
	@Override
	public String getBuyVerb() {
		return "Take";
	}
	
	@Override
	public String getSellVerb() {
		return "Leave";
	}
	
	public boolean isIllegalOnSubmarket(String commodityId, TransferAction action) {
		// Anything other than the two listed ids is illegal, for both buying and selling.
		return !commodityId.equals("ctb_erosion_ammo")&&!commodityId.equals("ctb_red_crystal");
	}
	
	public boolean isIllegalOnSubmarket(CargoStackAPI stack, TransferAction action) {
		if (!stack.isCommodityStack()) return true;
		// For a commodity stack the data is the commodity id string, so the cast goes to the
		// string overload.
		return isIllegalOnSubmarket((String)stack.getData(), action);
	}
	
	public String getIllegalTransferText(CargoStackAPI stack, TransferAction action) {
		return "只能放置配给用物品";
	}
	
	public boolean isIllegalOnSubmarket(FleetMemberAPI member, TransferAction action) {
		return true;
	}
	
	public String getIllegalTransferText(FleetMemberAPI member, TransferAction action) {
		return "无效";
	}
	
	public boolean isEnabled(CoreUIAPI ui) {
		return true;
	}
	
	public boolean shouldHaveCommodity(CommodityOnMarketAPI com) {
		return com.getCommodity().getId().equals("ctb_red_crystal")||com.getCommodity().getId().equals("ctb_erosion_ammo");
	}
	
	public int getStockpileLimit(CommodityOnMarketAPI com) {
		float limit = OpenMarketPlugin.getBaseStockpileLimit(com);
		// The seed mixes market, submarket and current month, so the limit holds steady within a
		// month and shifts between months.
		Random random = new Random(market.getId().hashCode() + submarket.getSpecId().hashCode() + Global.getSector().getClock().getMonth() * 170000);
		limit *= 0.9f + 0.2f * random.nextFloat();
		float sm = market.getStabilityValue() / 10f;
		// Example: base 1000, random factor 1.0, stability 5 gives sm 0.5, so 1000 × (0.25 +
		// 0.375) = 625.
		limit *= 0.25f + 0.75f * sm;
		if (limit < 0) limit = 0;
		return (int) limit;
	}
}
