/*
 * A per-planet condition that makes the planet's ore levels grow or decay a little each in-game
 * day, and reshapes the market's other conditions and the planet's look as it goes. Every counter
 * lives in sector memory under a key ending in the planet id, so any instance on the same planet
 * reads and writes the same values. The first read of the stage counter seeds those values from
 * the market's conditions. After that, advance moves the stage forward, runs the condition checks,
 * adds this day's growth and raises or lowers the two level tracks. applyVisuals and the tooltip
 * then render whatever stage is stored.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier;
import com.fs.starfarer.api.impl.campaign.econ.BaseHazardCondition;
import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBOreGrowth extends BaseHazardCondition implements MarketImmigrationModifier {
	@Override
	public void apply(String id) {
		super.apply(id);
		// Without a planet entity there is no id to build the memory keys from, so nothing is
		// applied.
		if(market == null || market.getPlanetEntity() == null) return;
		if (getHazardData(market.getPlanetEntity().getId()) != 0)
		{
			market.getHazard().modifyFlat(id, Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_"+market.getPlanetEntity().getId()), getName());
		}
	}
	
	@Override
	public void unapply(String id) {
		super.unapply(id);
		if(market.getPlanetEntity() == null) return;
		// Removes the flat hazard modifier that apply added under this same id.
		market.getHazard().unmodify(id);
	}
	
	/**
	 * Days gathered since the last growth step. It is an instance field, unlike the counters held
	 * in memory.
	 */
	protected float timer = 0;
    /**
     * One step runs per in-game day.
     */
    private static final float GrowthDelay = 1f;
	
	/**
	 * Blue growth is progress toward the next blue level. It reads as 0 until something is stored.
	 */
	private float getBlueGrowth() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetBlueGrowth"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetBlueGrowth"+market.getPlanetEntity().getId());
    }
    
	private void setBlueGrowth(float growth) {
        Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetBlueGrowth"+market.getPlanetEntity().getId(), growth);
    }
    
	private void addBlueGrowth (float growth) {
		float g = getBlueGrowth() + growth;
		setBlueGrowth(g);
	}
    
	/**
	 * Once true, advance returns at once, so all growth stops for the planet. It is set on dying
	 * out at blue level 0 or on trying to rise past level 4.
	 */
	private boolean isGrowthOver() {
        if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetGrowthOver"+market.getPlanetEntity().getId()) == null )return false;
        return Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBPlanetGrowthOver"+market.getPlanetEntity().getId());
    }
    
	private void setGrowthOver(boolean isover) {
        Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetGrowthOver"+market.getPlanetEntity().getId(), isover);
    }
	
	/**
	 * Swaps one condition for another. Passing null as add removes only, and passing null as
	 * remove adds only.
	 */
	private void AddRemoveCondition(String add, String remove) {
		// The survey state is taken before anything changes. The new condition is marked surveyed
		// only if every existing condition already was, so a fully surveyed planet stays fully
		// surveyed.
		boolean Surveyed = true;
		for (MarketConditionAPI cond : market.getConditions()) {
            if (!cond.isSurveyed()) {
				Surveyed = false;
				break;
			}
		}
		// Removal is skipped when the market lacks the condition. The plugin is unapplied first so
		// its effects leave with it.
		if (remove != null && market.getCondition(remove) != null)
		{
			market.getCondition(remove).getPlugin().unapply(add);
			market.removeCondition(remove);
		}
		if (add != null)
		{
			market.addCondition(add);
			if (Surveyed) {
				market.getCondition(add).setSurveyed(true);
			}
		}
	}
	
	private int getTargetGrowthLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetTargetGrowthLevel"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetTargetGrowthLevel"+market.getPlanetEntity().getId());
	}
	
	/**
	 * The level is truncated before it is stored, and values below 1 are never written. For
	 * example, 3.75 is stored as 3, and 0.9 leaves the key as it was.
	 */
	private void setTargetGrowthLevel(float level) {
		int lv = (int)level;
		if(lv > 0) Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetTargetGrowthLevel"+market.getPlanetEntity().getId(), lv );
	}
	
	private float getPurpleMulti() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleMulti"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetPurpleMulti"+market.getPlanetEntity().getId());
	}
	
	/**
	 * A multiplier of zero or less is not stored, so getPurpleMulti stays 0 and purple growth
	 * never moves. For example, a plain very_cold market gives 0.25 - 0.4 = -0.15.
	 */
	private void setPurpleMulti(float multi) {
		if (multi > 0) Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleMulti"+market.getPlanetEntity().getId(), multi);
	}
	
	private float getPurpleGrowth() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleGrowth"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetPurpleGrowth"+market.getPlanetEntity().getId());
	}
	
	private void setPurpleGrowth(float growth) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleGrowth"+market.getPlanetEntity().getId(), growth);
	}
	
	private void addPurpleGrowth(float growth) {
		float g = getPurpleGrowth() + growth;
		setPurpleGrowth(g);
	}
	
	@Override
	public void advance(float amount) {
		super.advance(amount);
		// Checked before getGrowthData, so a finished planet never triggers the lazy setup.
		if(isGrowthOver()) return;
		
		String planetid = market.getPlanetEntity().getId();
		// The first read on a new planet stores stage 0 and seeds growth, the purple multiplier
		// and the target level.
		int growthState = getGrowthData(planetid);
		// Stage -1 means the growth died out before it took hold, and nothing more happens.
		if (growthState == -1) return;
		
		// amount arrives in game-clock units, and the clock turns it into days so that GrowthDelay
		// is measured in days.
		float days = Global.getSector().getClock().convertToDays(amount);
		timer += days;
        if (timer > GrowthDelay) {
            // Subtracting instead of zeroing keeps the leftover fraction. A 1.3-day frame leaves
            // 0.3 toward the next step.
            timer -= GrowthDelay;
			float growth = getBlueGrowth();
			
			int ore1Level = getBlueLevel();
			// Stage 0 either takes hold (growth above 20, or any blue level) or dies out (growth
			// below zero at level 0). Only one of the two can match.
			if(growthState == 0) {
				if(growth > 20 || ore1Level > 0) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					applyVisuals(market.getPlanetEntity());
				}
				if(growth < 0 && ore1Level == 0) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState-1);
					applyVisuals(market.getPlanetEntity());
				}
			}
			else if(growthState == 1) {
				// Stage 1 advances at growth above 250 or at any blue level. It lowers the stored
				// hazard by 0.25, so 0 becomes -0.25, shown as -25%.
				if(growth > 250 || ore1Level > 0) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					applyVisuals(market.getPlanetEntity());
					Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_"+planetid, Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_"+planetid) - 0.25f);
				}
			}
			else if(growthState == 2) {
				// From stage 2 on, each step also runs the condition checks.
				growthCheck();
				if(ore1Level == 1) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					// Reaching blue level 1 moves to stage 3 and overwrites the hazard with 0.25,
					// whatever it held before.
					Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_"+planetid, 0.25f);
					applyVisuals(market.getPlanetEntity());
				}
			}
			else if(growthState == 3) {
				growthCheck();
				// Stages 3, 4 and 5 advance only when the blue level equals exactly 2, 3 or 4, one
				// stage per step.
				if(ore1Level == 2) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					applyVisuals(market.getPlanetEntity());
				}
			}
			else if(growthState == 4) {
				growthCheck();
				if(ore1Level == 3) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					applyVisuals(market.getPlanetEntity());
				}
			}
			else if(growthState == 5) {
				growthCheck();
				if(ore1Level == 4) {
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, growthState+1);
					applyVisuals(market.getPlanetEntity());
				}
			}
			else {
				// Stage 6 and above only run the condition checks.
				growthCheck();
			}
			
			// The speed is derived from the growth value as it stood before this step's additions,
			// but after any bonus that growthCheck just added.
			float Growthnum = getGrowthSpeed();
			
			addBlueGrowth(Growthnum);
			growth = getBlueGrowth();
			
			// Purple growth follows blue at a fixed ratio. With a multiplier of 0.36, a blue gain
			// of 2 adds 0.72 to purple.
			addPurpleGrowth(Growthnum * getPurpleMulti() );
			float purplegrowth = getPurpleGrowth();
			
			//upgrade or remove
			if(growth > 1000)
			{
				// Passing 1000 raises the level by one and restarts at 10. From level 4,
				// GrowthUpgrade sets the finished flag instead.
				GrowthUpgrade(true);
				setBlueGrowth(10);
			}
			else if(growth < 0)
			{
				// Falling below zero at level 0 ends growth for good and marks the blue level as
				// -1. At a higher level it drops one level and restarts just below the top, at
				// 999.
				if ( ore1Level == 0) {
					setGrowthOver(true);
					setBlueLevel(-1);
				}
				else {
					GrowthUpgrade(false);
					setBlueGrowth(999);
				}
			}
			
			if(purplegrowth > 1000)
			{
				GrowthUpgrade2(true);
				setPurpleGrowth(10);
			}
			else if(purplegrowth < 0)
			{
				// Purple has no ending. At level 0 a negative value is clamped to 0.
				if (getPurpleLevel() == 0) {
					setPurpleGrowth(0);
				}
				else {
					GrowthUpgrade2(false);
					setPurpleGrowth(999);
				}
			}
		}
	}

	/**
	 * Reshapes the market's conditions as total progress rises. Total progress is the blue level
	 * times 1000 plus the current growth. For example, level 1 with growth 600 gives 1600, which
	 * passes the thresholds of 600, 800, 900, 1100 and 1500. Many steps also give a bonus that is
	 * added to blue growth at the end.
	 */
	public void growthCheck() {
		
		float growthadd = 0f;
		int ore1Level = getBlueLevel();
		
		// Read once, so every threshold in this call compares against the same total, even after
		// bonuses are earned.
		float growth = getBlueGrowth();
		if(market.hasCondition("pollution") && ore1Level * 1000 + growth > 8 * 100f ) {
			AddRemoveCondition(null , "pollution");
			growthadd += 50;
		}
		if(market.hasCondition("volatiles_plentiful") && ore1Level * 1000 + growth > 6 * 100f ) {
			// The checks run in order against the market as it changes, so one call can cascade.
			// At a total of 1800, plentiful becomes abundant (+150) and then abundant becomes
			// diffuse (+100).
			AddRemoveCondition("volatiles_abundant" , "volatiles_plentiful");
			growthadd += 150;
		}
		if(market.hasCondition("volatiles_abundant") && ore1Level * 1000 + growth > 17 * 100f ) {
			AddRemoveCondition("volatiles_diffuse" , "volatiles_abundant");
			growthadd += 100;
		}
		if(market.hasCondition("volatiles_diffuse") && ore1Level * 1000 + growth > 26 * 100f ) {
			AddRemoveCondition("volatiles_trace" , "volatiles_diffuse");
			growthadd += 75;
		}
		if(market.hasCondition("volatiles_trace") && ore1Level * 1000 + growth > 31 * 100f ) {
			AddRemoveCondition(null , "volatiles_trace");
			growthadd += 25;
		}
		if(market.hasCondition("toxic_atmosphere") && ore1Level * 1000 + growth > 15 * 100f ) {
			AddRemoveCondition(null , "toxic_atmosphere");
			growthadd += 75;
		}
		if(market.hasCondition("no_atmosphere") && ore1Level * 1000 + growth > 22 * 100f ) {
			AddRemoveCondition("thin_atmosphere" , "no_atmosphere");
			growthadd += 75;
		}
		if(market.hasCondition("irradiated") && ore1Level * 1000 + growth > 29 * 100f ) {
			AddRemoveCondition(null , "irradiated");
			growthadd += 50;
		}
		// Adds trace organics only when no organics level is present. The organics steps and the
		// final three removals give no bonus.
		if(!market.hasCondition("organics_trace")&&!market.hasCondition("organics_abundant")&&!market.hasCondition("organics_common")&&!market.hasCondition("organics_plentiful") && ore1Level * 1000 + growth > 11 * 100f ) {
			AddRemoveCondition("organics_trace" , null);
		}
		if(market.hasCondition("organics_trace") && ore1Level * 1000 + growth > 25 * 100f ) {
			AddRemoveCondition("organics_common" , "organics_trace");
		}
		if(market.hasCondition("organics_common") && ore1Level * 1000 + growth > 42 * 100f ) {
			AddRemoveCondition("organics_abundant" , "organics_common");
		}
		
		if(market.hasCondition("farmland_bountiful") && ore1Level * 1000 + growth > 9 * 100f ) {
			AddRemoveCondition("farmland_rich" , "farmland_bountiful");
			growthadd += 50;
		}
		if(market.hasCondition("farmland_rich") && ore1Level * 1000 + growth > 16 * 100f ) {
			AddRemoveCondition("farmland_adequate" , "farmland_rich");
			growthadd += 25;
		}
		if(market.hasCondition("farmland_adequate") && ore1Level * 1000 + growth > 21 * 100f ) {
			AddRemoveCondition("farmland_poor" , "farmland_adequate");
			growthadd += 10;
		}
		if(market.hasCondition("farmland_poor") && ore1Level * 1000 + growth > 28 * 100f ) {
			AddRemoveCondition(null , "farmland_poor");
			growthadd += 10;
		}
		
		if(market.hasCondition("ore_ultrarich") && ore1Level * 1000 + growth > 15 * 100f ) {
			AddRemoveCondition("ore_rich" , "ore_ultrarich");
			growthadd += 80;
		}
		if(market.hasCondition("ore_rich") && ore1Level * 1000 + growth > 19 * 100f ) {
			AddRemoveCondition("ore_abundant" , "ore_rich");
			growthadd += 60;
		}
		if(market.hasCondition("ore_abundant") && ore1Level * 1000 + growth > 26 * 100f ) {
			AddRemoveCondition("ore_moderate" , "ore_abundant");
			growthadd += 30;
		}
		if(market.hasCondition("ore_moderate") && ore1Level * 1000 + growth > 31 * 100f ) {
			AddRemoveCondition("ore_sparse" , "ore_moderate");
			growthadd += 15;
		}
		if(market.hasCondition("ore_sparse") && ore1Level * 1000 + growth > 39 * 100f ) {
			AddRemoveCondition(null , "ore_sparse");
			growthadd += 5;
		}
		
		if(market.hasCondition("rare_ore_ultrarich") && ore1Level * 1000 + growth > 18 * 100f ) {
			AddRemoveCondition("rare_ore_rich" , "rare_ore_ultrarich");
			growthadd += 100;
		}
		if(market.hasCondition("rare_ore_rich") && ore1Level * 1000 + growth > 22 * 100f ) {
			AddRemoveCondition("rare_ore_abundant" , "rare_ore_rich");
			growthadd += 80;
		}
		if(market.hasCondition("rare_ore_abundant") && ore1Level * 1000 + growth > 28 * 100f ) {
			AddRemoveCondition("rare_ore_moderate" , "rare_ore_abundant");
			growthadd += 50;
		}
		if(market.hasCondition("rare_ore_moderate") && ore1Level * 1000 + growth > 34 * 100f ) {
			AddRemoveCondition("rare_ore_sparse" , "rare_ore_moderate");
			growthadd += 25;
		}
		if(market.hasCondition("rare_ore_sparse") && ore1Level * 1000 + growth > 43 * 100f ) {
			AddRemoveCondition(null , "rare_ore_sparse");
			growthadd += 10;
		}
		
		if(market.hasCondition("inimical_biosphere") && ore1Level * 1000 + growth > 32 * 100f ) {
			AddRemoveCondition(null , "inimical_biosphere");
		}
		if(market.hasCondition("habitable") && ore1Level * 1000 + growth > 38 * 100f ) {
			AddRemoveCondition(null , "habitable");
		}
		if(market.hasCondition("decivilized") && ore1Level * 1000 + growth > 25 * 100f ) {
			AddRemoveCondition(null , "decivilized");
		}
		
		// The bonus feeds the next step's growth speed, because getGrowthSpeed multiplies by the
		// current growth.
		addBlueGrowth(growthadd);
	}
	
	
	// condition added to the market for each ore level
	private static final Map<Integer, String> ConditionLevel = new HashMap<>();
	/**
	 * Maps each purple level to the condition that shows it on the market, as ConditionLevel does
	 * for blue levels.
	 */
	private static final Map<Integer, String> Condition2Level = new HashMap<>();
	static {
		// The keys 00 to 04 are octal literals and equal 0 to 4. Level 0 maps to null, so going
		// from 0 to 1 only adds a condition, and going from 1 to 0 only removes one.
		ConditionLevel.put(00, null);
		ConditionLevel.put(01, "ctb_ore_sparse");
		ConditionLevel.put(02, "ctb_ore_moderate");
		ConditionLevel.put(03, "ctb_ore_abundant");
		ConditionLevel.put(04, "ctb_ore_rich");
		
		Condition2Level.put(00, null);
		Condition2Level.put(01, "ctb_rare_ore_sparse");
		Condition2Level.put(02, "ctb_rare_ore_moderate");
		Condition2Level.put(03, "ctb_rare_ore_abundant");
		Condition2Level.put(04, "ctb_rare_ore_rich");
	}
	
	/**
	 * Reads 0 until set. advance sets it to -1 when growth dies out.
	 */
	private int getBlueLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetBlueLevel"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetBlueLevel"+market.getPlanetEntity().getId());
	}
	private void setBlueLevel(int level) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetBlueLevel"+market.getPlanetEntity().getId(), level);
	}
	private void addBlueLevel(int add) {
		int l = getBlueLevel() + add;
		setBlueLevel(l);
	}
	
	private int getPurpleLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleLevel"+market.getPlanetEntity().getId()) == null )return 0;
        return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetPurpleLevel"+market.getPlanetEntity().getId());
	}
	private void setPurpleLevel(int level) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleLevel"+market.getPlanetEntity().getId(), level);
	}
	private void addPurpleLevel(int add) {
		int l = getPurpleLevel() + add;
		setPurpleLevel(l);
	}
	
	
	/**
	 * Moves the blue level one step and swaps the matching condition. Going down decrements even
	 * at level 0, but advance only calls it for a nonzero level.
	 */
	private void GrowthUpgrade(boolean isupgrade) {
		int ore1Level = getBlueLevel();
		
		if(!isupgrade)
		{
			if(ore1Level > 0) {
				AddRemoveCondition(ConditionLevel.get(ore1Level-1) , ConditionLevel.get(ore1Level));
			}
			addBlueLevel(-1);
		}
		else {
			if (ore1Level < 4) {
				AddRemoveCondition(ConditionLevel.get(ore1Level+1) , ConditionLevel.get(ore1Level));
				addBlueLevel(1);
			}
			else {
				// Level 4 is the top. Trying to rise past it ends all growth rather than raising
				// the level.
				setGrowthOver(true);
			}
		}
	}
	
	private void GrowthUpgrade2(boolean isupgrade) {
		int ore2Level = getPurpleLevel();
		
		if(!isupgrade)
		{
			if(ore2Level > 0) {
				AddRemoveCondition(Condition2Level.get(ore2Level-1) , Condition2Level.get(ore2Level));
			}
			addPurpleLevel(-1);
		}
		else {
			// At level 4 a purple rise does nothing, and the growth value is still reset to 10 by
			// advance.
			if (ore2Level < 4) {
				AddRemoveCondition(Condition2Level.get(ore2Level+1) , Condition2Level.get(ore2Level));
				addPurpleLevel(1);
			}
		}
	}
	
	/**
	 * Returns one day's change in blue growth. A per-day rate is built from the blue level and the
	 * market's conditions, clamped to at least 0.01, scaled by temperature, and multiplied by the
	 * current growth, so growth compounds. For level 0 with no listed conditions: 0.0005 is
	 * clamped to 0.01, and times growth 10 gives +0.1.
	 */
	private float getGrowthSpeed() {
		float Gmulti = getBlueLevel()*0.001f + 0.0005f;
		// In dev mode the base rate is far higher, which speeds up every step.
		if (Global.getSettings().isDevMode()) Gmulti = getBlueLevel()*0.005f + 0.1f;
		// The mining penalty usually pushes the sum below zero, which leaves the 0.01 floor.
		if(market.hasIndustry("mining"))Gmulti -= 0.05f;
		if(market.hasCondition("ice"))Gmulti -= 0.003f;
		if(market.hasCondition("arid"))Gmulti += 0.0005f;
		if(market.hasCondition("water"))Gmulti += 0.001f;
		if(market.hasCondition("jungle"))Gmulti += 0.0015f;
		if(market.hasCondition("extreme_tectonic_activity"))Gmulti -= 0.002f;
		if(market.hasCondition("tectonic_activity"))Gmulti -= 0.001f;
		if(market.hasCondition("terran"))Gmulti += 0.0015f;
		if(market.hasCondition("inimical_biosphere"))Gmulti += 0.001f;
		if(market.hasCondition("no_atmosphere"))Gmulti -= 0.003f;
		if(market.hasCondition("thin_atmosphere"))Gmulti -= 0.001f;
		if(market.hasCondition("dense_atmosphere") || market.hasCondition("extreme_weather"))Gmulti += 0.002f;
		if(market.hasCondition("farmland_bountiful"))Gmulti += 0.002f;
		if(market.hasCondition("farmland_rich"))Gmulti += 0.0015f;
		if(market.hasCondition("farmland_adequate"))Gmulti += 0.001f;
		if(market.hasCondition("farmland_poor"))Gmulti += 0.0005f;
		if(market.hasCondition("volatiles_plentiful"))Gmulti += 0.002f;
		if(market.hasCondition("volatiles_abundant"))Gmulti += 0.0015f;
		if(market.hasCondition("volatiles_diffuse"))Gmulti += 0.001f;
		if(market.hasCondition("volatiles_trace"))Gmulti += 0.0005f;
		if(market.hasCondition("ore_ultrarich"))Gmulti += 0.0025f;
		if(market.hasCondition("ore_rich"))Gmulti += 0.002f;
		if(market.hasCondition("ore_abundant"))Gmulti += 0.0015f;
		if(market.hasCondition("ore_moderate"))Gmulti += 0.001f;
		if(market.hasCondition("ore_sparse"))Gmulti += 0.0005f;
		if(market.hasCondition("rare_ore_ultrarich"))Gmulti += 0.0025f;
		if(market.hasCondition("rare_ore_rich"))Gmulti += 0.002f;
		if(market.hasCondition("rare_ore_abundant"))Gmulti += 0.0015f;
		if(market.hasCondition("rare_ore_moderate"))Gmulti += 0.001f;
		if(market.hasCondition("rare_ore_sparse"))Gmulti += 0.0005f;
		
		Gmulti = Math.max(0.01f, Gmulti);
		// Only one temperature factor applies, checked from very_hot down to cold.
		if(market.hasCondition("very_hot"))Gmulti *= 0.8f;
		else if(market.hasCondition("hot"))Gmulti *= 1.6f;
		else if(market.hasCondition("very_cold"))Gmulti *= 0.5f;
		else if(market.hasCondition("cold"))Gmulti *= 0.75f;
		Gmulti *= getBlueGrowth();
		
		// The flat -10 is applied after the multiply, so with small growth the step goes negative.
		// Growth 10 gains 0.1 and loses 10, leaving 0.1. The next step turns negative, and at
		// level 0 that ends growth.
		if(market.hasCondition("dark"))Gmulti -= 10f;
		
		return Gmulti;
	}
	
	/**
	 * Seeds a new planet. Blue growth starts at 10. The purple multiplier and target level are
	 * added up from the starting conditions. For pollution with ore_rich: multiplier 0.25 + 0.05 +
	 * 0.06 = 0.36, and target 2 + 0.25 + 1.5 = 3.75, which is stored as 3.
	 */
	private void initGrowthData() {
		float targetGrowthLevel = 2.0f;
		setBlueGrowth(10.0f);
		float purpleMulti = 0.25f;
		if (market.hasCondition("pollution")) {
			purpleMulti += 0.05f;
			targetGrowthLevel += 0.25;
		}
		if (market.hasCondition("irradiated")) {
			purpleMulti += 0.2f;
		}
		if (market.hasCondition("toxic_atmosphere")) {
			targetGrowthLevel += 0.25;
			purpleMulti += 0.1f;
		}
		// Within each resource family, only the richest condition present counts.
		if (market.hasCondition("volatiles_plentiful")) {
			targetGrowthLevel += 1;
			purpleMulti += 0.5f;
		}else if (market.hasCondition("volatiles_abundant")) {
			targetGrowthLevel += 0.75;
			purpleMulti += 0.4f;
		}else if (market.hasCondition("volatiles_diffuse")) {
			targetGrowthLevel += 0.5;
			purpleMulti += 0.3f;
		} else if (market.hasCondition("volatiles_trace")) {
			targetGrowthLevel += 0.25;
			purpleMulti += 0.2f;
		}
		if (market.hasCondition("ore_ultrarich")) {
			targetGrowthLevel += 2;
			purpleMulti += 0.08f;
		} else if (market.hasCondition("ore_rich")) {
			targetGrowthLevel += 1.5;
			purpleMulti += 0.06f;
		} else if (market.hasCondition("ore_abundant")) {
			targetGrowthLevel += 1;
			purpleMulti += 0.04f;
		} else if (market.hasCondition("ore_moderate")) {
			targetGrowthLevel += 0.75;
			purpleMulti += 0.02f;
		} else if (market.hasCondition("ore_sparse")) {
			targetGrowthLevel += 0.5;
			purpleMulti += 0.01f;
		}
		if (market.hasCondition("rare_ore_ultrarich")) {
			targetGrowthLevel += 2;
			purpleMulti += 0.2f;
		} else if (market.hasCondition("rare_ore_rich")) {
			targetGrowthLevel += 1.5;
			purpleMulti += 0.16f;
		} else if (market.hasCondition("rare_ore_abundant")) {
			targetGrowthLevel += 1;
			purpleMulti += 0.12f;
		} else if (market.hasCondition("rare_ore_moderate")) {
			targetGrowthLevel += 0.75;
			purpleMulti += 0.08f;
		} else if (market.hasCondition("rare_ore_sparse")) {
			targetGrowthLevel += 0.5;
			purpleMulti += 0.04f;
		}
		// Temperature conditions are checked on their own rather than as a chain, so a market with
		// several of them gets each adjustment.
		if (market.hasCondition("very_hot")) purpleMulti += 0.8f;
		if (market.hasCondition("hot")) purpleMulti += 0.5f;
		if (market.hasCondition("very_cold")) purpleMulti -= 0.4f;
		if (market.hasCondition("cold")) purpleMulti -= 0.2f;
		setPurpleMulti(purpleMulti);
		setTargetGrowthLevel(targetGrowthLevel);
	}
	
	//visual effects
	protected boolean hasApplyVisuals = false;
	@Override
	public Map<String, String> getTokenReplacements() {
		return super.getTokenReplacements();
	}
	
	public static final Map<String, String> CONDITIONS = new HashMap<>();
	static {
		CONDITIONS.put("habitable", "bios");
		CONDITIONS.put("jungle", "bios");
		CONDITIONS.put("terran", "bios");
		CONDITIONS.put("water", "bios");
		CONDITIONS.put("inimical_biosphere", "bios");
	}
	
	/**
	 * Tints the planet spec by stage and blue level. The original texture, atmosphere colour and
	 * thickness, cloud colour and cloud rotation are cached in memory on the first call. Each
	 * later call then works from those originals, so repeated calls do not compound.
	 */
	public void applyVisuals(final PlanetAPI planet) {
		if(Global.getSector() == null) return;
		if(planet == null) return;
		else if (planet.getSpec() == null) return;
		int level = getGrowthData(planet.getId());
		// The cap applies only to the colour shifts. The texture suffix below reads the uncapped
		// stage.
		if (level > 5) level = 5;
		String DefText;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefTextData"+planet.getId()) == null) {
			DefText = planet.getSpec().getTexture();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefTextData"+planet.getId(),DefText);
		}else {
			DefText = Global.getSector().getMemoryWithoutUpdate().getString("$CTBDefTextData"+planet.getId());
		}
		// The texture changes only when the cached original is a key in the CTBPlanetTexture map.
		// The sprite name joins the mapped value with the stage number.
		if(DefText != null && CTBPlanetTexture.Texture_Change.containsKey(DefText)) {
			planet.getSpec().setTexture(Global.getSettings().getSpriteName("planet",CTBPlanetTexture.Texture_Change.get(DefText) + getGrowthData(market.getPlanetEntity().getId())));
		}
		Color DefAtmosphereColor;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor"+planet.getId()) == null) {
			DefAtmosphereColor = planet.getSpec().getAtmosphereColor();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefAtmosphereColor"+planet.getId(),DefAtmosphereColor);
		}else {
			DefAtmosphereColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor"+planet.getId());
		}
		if (DefAtmosphereColor != null) {
			// At level 3, atmosphere red drops by 30 and green by 45, both floored at 0. Blue and
			// alpha are kept.
			planet.getSpec().setAtmosphereColor(new Color(Math.max(DefAtmosphereColor.getRed() - level * 10,0), Math.max(0,DefAtmosphereColor.getGreen() - level * 15), DefAtmosphereColor.getBlue(), DefAtmosphereColor.getAlpha()));
			float DefAtmosphereThicc = -999f;
			if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereThicc"+planet.getId()) == null) {
				DefAtmosphereThicc = planet.getSpec().getAtmosphereThickness();
				Global.getSector().getMemoryWithoutUpdate().set("$CTBDefAtmosphereThicc"+planet.getId(),DefAtmosphereThicc);
			} else {
				DefAtmosphereThicc = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefAtmosphereThicc"+planet.getId());
			}
			// Thickness rises by 0.02 per blue level, so level 2 adds 0.04 to the original.
			planet.getSpec().setAtmosphereThickness(0.02f * getBlueLevel() + DefAtmosphereThicc);
		}
		Color DefCloudColor;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor"+planet.getId()) == null) {
			DefCloudColor = planet.getSpec().getCloudColor();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefCloudColor"+planet.getId(),DefCloudColor);
		}else {
			DefCloudColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor"+planet.getId());
		}
		if (DefCloudColor != null) {
			// Cloud red and green drop by 30 per level. Level 3 takes 90 off each, floored at 0.
			planet.getSpec().setCloudColor(new Color(Math.max(DefCloudColor.getRed()- level * 30,0), Math.max(0,DefCloudColor.getGreen()- level * 30), DefCloudColor.getBlue(), DefCloudColor.getAlpha()));
		}
		float DefCloudRotation;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudRotation"+planet.getId()) == null) {
			DefCloudRotation = planet.getSpec().getCloudRotation();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefCloudRotation"+planet.getId(),DefCloudRotation);
		} else {
			DefCloudRotation = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefCloudRotation"+planet.getId());
		}
		// The rotation moves away from zero by 2 per blue level and keeps its sign. For example,
		// -5 at level 3 becomes -11.
		if(DefCloudRotation != -999f) {
			if(DefCloudRotation < 0) {
				planet.getSpec().setCloudRotation(DefCloudRotation - 2 * getBlueLevel());
			}else {
				planet.getSpec().setCloudRotation(DefCloudRotation + 2 * getBlueLevel());
			}
		}
		// Spec edits show only after they are pushed to the planet.
		planet.applySpecChanges();
		hasApplyVisuals = true;
	}
	
	/**
	 * Restores each cached original that exists. The -999 sentinel marks a float default that was
	 * never cached.
	 */
	public void unapplyVisuals(final PlanetAPI planet) {
		if(planet == null) return;
		Color DefAtmosphereColor = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor"+planet.getId()) != null) {
			DefAtmosphereColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor"+planet.getId());
		}
		if (DefAtmosphereColor != null) planet.getSpec().setAtmosphereColor(DefAtmosphereColor);
		
		String DefText = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefTextData"+planet.getId()) != null) {
			DefText = Global.getSector().getMemoryWithoutUpdate().getString("$CTBDefTextData"+planet.getId());
		}
		if(DefText != null && CTBPlanetTexture.Texture_Change.containsKey(DefText)) {
			// The texture is not restored from the cache. It is set to the mapped sprite with the
			// suffix -1.
			planet.getSpec().setTexture(Global.getSettings().getSpriteName("planet",CTBPlanetTexture.Texture_Change.get(DefText) + "-1"));
		}
		
		float DefAtmosphereThicc = -999f;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereThicc"+planet.getId()) != null) {
			DefAtmosphereThicc = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefAtmosphereThicc"+planet.getId());
		}
		if (DefAtmosphereThicc != -999f) planet.getSpec().setAtmosphereThickness(DefAtmosphereThicc);
		
		Color DefCloudColor = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor"+planet.getId()) != null) {
			DefCloudColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor"+planet.getId());
		}
		if (DefCloudColor != null) planet.getSpec().setCloudColor(DefCloudColor);
		
		float DefCloudRotation = -999f;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudRotation"+planet.getId()) != null) {
			DefCloudRotation = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefCloudRotation"+planet.getId());
		}
		if (DefCloudRotation != -999f) planet.getSpec().setCloudRotation(DefCloudRotation);
		
		planet.applySpecChanges();
		hasApplyVisuals = false;
	}
	
	// hazard is stored as a fraction, returned as a percentage
	private int getHazardData(String planetid) {
		// On first read, the hazard key is seeded with 0. Otherwise the fraction is truncated to a
		// whole percentage: 0.25 gives 25 and -0.25 gives -25.
		if(Global.getSector().getMemoryWithoutUpdate().get("$CTBHazardData_"+planetid) == null) {
			Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_"+planetid, 0);
			return 0;
		}
		return (int)(Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_"+planetid)* 100);
	}
	
	/**
	 * Reads the growth stage, seeding every per-planet value on the first call. That call can come
	 * from advance, applyVisuals or the tooltip, whichever runs first.
	 */
	private int getGrowthData(String planetid) {
		if(Global.getSector().getMemoryWithoutUpdate().get("$CTBGrowthData_"+planetid) == null) {
			Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_"+planetid, 0);
			// The hazard key is seeded before initGrowthData runs.
			getHazardData(planetid);
			initGrowthData();
			return 0;
		}
		return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBGrowthData_"+planetid);
	}
	
	public void modifyIncoming(MarketAPI market, PopulationComposition incoming) {
	
	}
	
	@Override
	protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
		super.createTooltipAfterDescription(tooltip, expanded);
		String planetid = market.getPlanetEntity().getId();
		String ExtraText = "";
		String hazar = "";
		String hazardLevel = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_HazardLevel",false);
		String mining = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_03",false);
		
		// A positive value gets an explicit plus sign. A negative value already carries its minus.
		if(getHazardData(planetid) != 0) {
			if(getHazardData(planetid) > 0) hazar = "\n +";
			else hazar = "\n";
			hazar += getHazardData(planetid);
		}
		int level = getGrowthData(planetid);
		// Stages 0 and -1 use their own texts with no suffix.
		if(level == 0) {
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_01",false)+ExtraText, 10f,Misc.getHighlightColor(), new String[0]);
		} else if(level == -1) {
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_02",false)+ExtraText, 10f,Misc.getHighlightColor(), new String[0]);
			
		} else if(level == 1) {
			if(market.hasIndustry("mining")) {
				ExtraText +=".\n"+mining;
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_04",false)+ExtraText+".", 10f,Misc.getHighlightColor(), new String[0]);
		} else if(level == 2) {
			if(getHazardData(planetid)!=0) {
				ExtraText = ", %s "+hazardLevel; }
			if(market.hasIndustry("mining")) {
				ExtraText +=".\n"+mining;
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_05",false)+ExtraText+".",10f, Misc.getHighlightColor(),""+hazar+"%");
		} else if(level == 3) {
			if(getHazardData(planetid)!=0) {
				ExtraText = ", %s "+hazardLevel; }
			if(market.hasIndustry("mining")) {
				ExtraText +=".\n"+mining;
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_06",false)+ExtraText+".",10f, Misc.getHighlightColor(),""+hazar+"%");
		} else if(level == 4) {
			// At stage 4, a clause is added if any key of CONDITIONS is present on the market. The
			// tooltip reads only those keys.
			for (String cond : CONDITIONS.keySet()) {
				if (market.hasCondition(cond)){
					ExtraText = ", "+CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_07",false);
					break;
				}
			}
			if(getHazardData(planetid)!=0) {
				ExtraText += ", %s "+hazardLevel; }
			if(market.hasIndustry("mining")) {
				ExtraText +="。\n"+mining;
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_08",false)+ExtraText+"。",10f, Misc.getHighlightColor(),""+hazar+"%");
		} else if(level == 5) {
			if(getHazardData(planetid)!=0) {
				ExtraText = ", %s "+hazardLevel; }
			if(market.hasIndustry("mining")) {
				ExtraText +="。\n"+mining;
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_09",false)+ExtraText+"。",10f, Misc.getHighlightColor(),""+hazar+"%");
		} else {
			// Stage 6 and above share one text. The finished note is added only once growth has
			// stopped.
			if(getHazardData(planetid)!=0) {
				ExtraText = ", %s "+hazardLevel; }
			if(isGrowthOver()) {
				ExtraText += ". "+CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_11",false);
			}
			tooltip.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBOreGrowth_10",false)+ExtraText+"。",10f, Misc.getHighlightColor(),""+hazar+"%");
		}
	}
}
