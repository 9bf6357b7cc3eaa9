/*
 * A campaign entity that turns stored ore into two crystal stocks on a daily cycle, with other
 * code feeding and harvesting it. Each in-game day advance raises plantsGrowth. Above 0.6 growth
 * it turns ore into blueStorage, and above 0.8 it moves blue into purpleStorage. addOre fills the
 * ore side. The harvest methods drain blue and purple and lower plantsGrowth by the harvested
 * share of MAX_STORAGE, so heavy harvesting slows later output. On expiry it leaves a debris field
 * whose salvage scales with what was stored.
 */
package data.scripts.campaign.entity;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBGreenHouseEntityPlugin extends BaseCustomEntityPlugin {

	private static final int ORE_SHORTAGE = 80000;
	private static final int MAX_STORAGE = 80000;
	private static final float BLUE_GROWTH_RATE = 0.04f;

	private float oreStorage = 0;
	private float blueStorage = 0;
	private float purpleStorage = 0;
	private float plantsGrowth = 0;

	/**
	 * advance feeds this interval with days, so with bounds of 1 and 1 it fires once per in-game
	 * day.
	 */
	IntervalUtil growthInterval = new IntervalUtil(1, 1);


	@Override
	public void advance(float amount) {
		// Before the growth step, the entity is kept facing its star system's center.
		entity.setFacing(VectorUtils.getAngle(entity.getLocation(), entity.getStarSystem().getCenter().getLocation()));

		float days =  Global.getSector().getClock().convertToDays(amount);
		growthInterval.advance(days);
		if (growthInterval.intervalElapsed()) {
			// Harvesting subtracts from growth and can push it below zero, so it is clamped before
			// growing.
			if (plantsGrowth < 0){
				plantsGrowth = 0;
			}
			if (plantsGrowth < 1) {
				// At least 0.005 a day, and 5% compound once growth passes 0.1. Example: 0 reaches
				// 0.1 in 20 days. Growth only rises while under 1, but one step can overshoot,
				// e.g. 0.99 becomes about 1.04.
				plantsGrowth += Math.max(0.005f,0.05f*plantsGrowth);
			}

			if (plantsGrowth > 0.6f) {
				float rate = plantsGrowth*plantsGrowth;
				// The cap check comes before the add, so one day's conversion can push blue plus
				// purple slightly past MAX_STORAGE.
				if (blueStorage+purpleStorage<MAX_STORAGE&&oreStorage>0) {
					// Example: growth 1.0 gives 1 × 0.04 × 80000 × 0.5 = 1600 ore a day. Growth
					// 0.7 gives 0.49 × 1600 = 784, limited by the ore left.
					float add = rate*BLUE_GROWTH_RATE*MAX_STORAGE*0.5f;
					add = Math.min(oreStorage,add);
					blueStorage+=add;
					oreStorage-=add;
				}
				if (plantsGrowth > 0.8f && blueStorage>MAX_STORAGE*0.2f) {
					if (purpleStorage < blueStorage * 0.5f && blueStorage > MAX_STORAGE * 0.2f) {
						rate =plantsGrowth-0.8f;
						// Example: growth 0.9 gives rate 0.1. With blue at 20000, min(800, 0.1 ×
						// 20000 × 0.04 = 80) moves 80 into purple. This runs only while purple is
						// under half of blue.
						rate = Math.min(MAX_STORAGE*rate*0.1f,rate*blueStorage*BLUE_GROWTH_RATE);
						float trans = Math.min(blueStorage,rate);
						blueStorage -= trans;
						purpleStorage+=trans;
					}
				}
			}
		}
	}


	@Override
	public void appendToCampaignTooltip(TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level) {
		if(Global.getSettings().isDevMode()) {
			tooltip.addPara("生长进度 %s ", 10f, Misc.getTextColor(),plantsGrowth+"");
			tooltip.addPara("矿石 %s ", 10f, Misc.getTextColor(), (int)oreStorage+"");
			tooltip.addPara("蓝色晶体 %s ", 10f, Misc.getTextColor(), (int)blueStorage+"");
			tooltip.addPara("紫色晶体 %s ", 10f, Misc.getTextColor(), (int)purpleStorage+"");
		}
	}

	public boolean shouldHarvestImmediately() {
		// True while ore is below MAX_STORAGE or purple has reached MAX_STORAGE.
		return oreStorage < MAX_STORAGE ||purpleStorage>=MAX_STORAGE;
	}
	public boolean isShortage(){
		return oreStorage < MAX_STORAGE * 0.5f;
	}
	public float getPurpleStorage() {
		return purpleStorage;
	}
	public float getBlueStorage() {
		return blueStorage;
	}

	public void addOre(float ore){
		oreStorage+=ore;
		// Ore storage is capped at twice MAX_STORAGE, 160000; any excess is dropped.
		oreStorage = Math.min(oreStorage,2*MAX_STORAGE);
	}


	/**
	 * Returns x = blue taken and y = purple taken. Example: a request of 1000 for both, with only
	 * 200 blue, takes 200 blue and 500 purple. The unused 300 then goes to harvestAll, which takes
	 * purple first.
	 */
	public Vector2f harvest(float maxStorage,boolean needBlue,boolean needPurple){
		float ore = 0;
		float rare = 0;
		if(needBlue==needPurple){
			float half = maxStorage*0.5f;
			ore = harvestBlue(half);
			rare = harvestPurple(half);
		}else if(needBlue){
			ore = harvestBlue(maxStorage);
		}else{
			rare = harvestPurple(maxStorage);
		}
		maxStorage-=ore+rare;
		if(maxStorage>0){
			Vector2f v = harvestAll(maxStorage);
			ore+=v.x;
			rare+=v.y;
		}
		return new Vector2f(ore,rare);
	}


	public float harvestBlue(float maxStorage){
		float ore = 0;
		if(blueStorage>maxStorage){
			blueStorage-=maxStorage;
			ore=maxStorage;
		}else {
			ore = blueStorage;
			blueStorage = 0;
		}
		// Every 8000 units harvested lowers growth by 0.1.
		plantsGrowth-=ore/MAX_STORAGE;
		return ore;
	}
	public float harvestPurple(float maxStorage){
		float ore = 0;
		if(purpleStorage>maxStorage){
			purpleStorage-=maxStorage;
			ore = maxStorage;
		}else {
			ore = purpleStorage;
			purpleStorage = 0;
		}
		plantsGrowth-=ore/MAX_STORAGE;
		return ore;
	}
	public Vector2f harvestAll(float maxStorage){


		float ore = 0;
		float rare = 0;
		// Purple is taken first. If purple alone fills the request, growth resets to 0 instead of
		// falling by the harvested share.
		if(purpleStorage>=maxStorage){
			purpleStorage-=maxStorage;
			plantsGrowth=0;
			return new Vector2f(0,maxStorage);
		}
		maxStorage-=purpleStorage;
		rare = purpleStorage;
		purpleStorage=0;
		if(blueStorage>maxStorage){
			blueStorage-=maxStorage;
			ore=maxStorage;
		}else {
			ore = blueStorage;
			blueStorage = 0;
		}
		plantsGrowth-=(ore+rare)/MAX_STORAGE;
		return new Vector2f(ore,rare);
	}


	@Override
	public void expire(){
		DebrisFieldTerrainPlugin.DebrisFieldParams dp = new DebrisFieldTerrainPlugin.DebrisFieldParams(600f,0.9f,800f,40f);
		dp.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;
		SectorEntityToken db = Misc.addDebrisField(entity.getContainingLocation(),dp,Misc.random);

		SalvageEntityGenDataSpec.DropData data = new SalvageEntityGenDataSpec.DropData();
		// Drop weights are fractions of MAX_STORAGE; for example, full ore of 160000 gives weight
		// 4 each for ore and rare ore.
		data.addCommodity(Commodities.ORE,2*oreStorage/MAX_STORAGE);
		data.addCommodity(Commodities.RARE_ORE,2*oreStorage/MAX_STORAGE);
		data.addCommodity("ctb_ore", blueStorage /MAX_STORAGE);
		data.addCommodity("ctb_ore", 0.5f*purpleStorage/MAX_STORAGE);
		float chance = oreStorage+blueStorage+purpleStorage;
		// Salvage chances are a quarter of the total stored units, and the maximum is half.
		data.chances = (int)(chance*0.25f);
		data.maxChances = (int)(chance*0.5);
		db.addDropRandom(data);
		// The field is put on a zero-radius orbit around the entity, so it sits where the entity
		// was before removal.
		db.setCircularOrbit(entity,0,0,100);
		entity.getContainingLocation().removeEntity(entity);
	}
}
