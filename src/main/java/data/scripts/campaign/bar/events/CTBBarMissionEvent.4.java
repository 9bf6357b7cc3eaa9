package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.fleet.CTBExtraGuardFleetSpawner;
import data.scripts.everyframe.CTBObjRunner;
import java.util.ArrayList;
import java.util.Arrays;

public class CTBBarMissionEvent extends BaseBarEventWithPerson{
	public CTBEventPersonData mainperson;


	/**
	 * Builds a station entity orbiting OrbitEntity, gives it a market and installs an admin. Any
	 * param containing "ctb_trader" maps to that faction; any other param is used as the faction
	 * id itself.
	 */
	public static void GenRefineryStation(String param, SectorEntityToken OrbitEntity){
		String FactionId;
		if(param.contains("ctb_trader")){
			FactionId = "ctb_trader";
		} else {
			FactionId = param;
		}
		boolean isExerelinStart;
		int size = 3;

		// Without stored event data this counts as a non-Nexerelin start.
		if(getEventData("ExerelinStart") == null){
			isExerelinStart = false;
		} else {
			isExerelinStart = (boolean) getEventData("ExerelinStart");
		}

		String Name = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_CryStationName",false);
		String StationType;
		String stationid;
		String stationName;
		String marketName;
		// Hegemony and Tri-Tachyon get a fixed station look; any other faction gets one of three,
		// each with equal weight.
		if (FactionId.contains("hegemony")) {
			StationType = "station_side05";
		} else {
			if (FactionId.contains("tritachyon")) {
				StationType = "station_side03";
			} else {
				WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>();
				picker.add("station_side03");
				picker.add("station_side04");
				picker.add("station_side05");
				StationType = picker.pick();
			}
		}
		if("ctb_trader".equals(FactionId)){
			Name = Global.getSector().getFaction(FactionId).getDisplayName() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_ctbstation",false);
			boolean isExerelin = Global.getSettings().getModManager().isModEnabled("nexerelin");
			float startAngle = 0;
			ArrayList<String> MarketConditions = new ArrayList<>();
			ArrayList<String> submarkets = new ArrayList<>(Arrays.asList("open_market", "storage"));
			ArrayList<String> industries = new ArrayList<>(Arrays.asList("population", "spaceport", "orbitalstation", "waystation"));
			// When spaceport has no upgrade, megaport is added directly. Otherwise spaceport
			// stays, and the same test at the spaceport upgrade step below starts its upgrade, so
			// that step only runs when spaceport is present.
			if(Global.getSettings().getIndustrySpec("spaceport").getUpgrade() == null){
				industries.remove("spaceport");
				industries.add("megaport");
			}
			boolean guardFleetSpawner = false;
			// Exact station ids are matched here, whereas the faction test above only checks
			// containment. Any other ctb_trader param falls to the plain station branch.
			if(param.contentEquals("ctb_trader_station1")){
				marketName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_RefStation",false);
				MarketConditions.add("population_2");
				industries.add("ctb_refining");
				if(CTBModPlugin.genSystemInsteadMission ){
					industries.add("ctb_bluehouse2");
				} else {
					industries.add("ctb_bluehouse");
				}
				industries.remove("orbitalstation");
				industries.add("ctb_station_lv2");
				startAngle = 0;
				// Without Nexerelin the market is size 4; with it, the size stays at 3.
				if (!isExerelin) size = 4;
				stationName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_RefStation",false);
				stationid = "ctb_RefiningStation_" + FactionId;
			} else if(param.contentEquals("ctb_trader_station2")){
				marketName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_ResStation",false);
				MarketConditions.add("population_2");
				industries.add("ctb_cry_pro");
				submarkets.add("generic_military");
				industries.remove("orbitalstation");
				industries.add("ctb_station_lv3");
				// The same pattern applies here: with no upgrade, orbitalworks goes in directly,
				// otherwise heavyindustry is added and upgraded below with a beta core.
				if(Global.getSettings().getIndustrySpec("heavyindustry").getUpgrade() == null){
					industries.add("orbitalworks");
				} else {
					industries.add("heavyindustry");
				}
				startAngle = 120;
				if (!isExerelin) size = 4;
				stationName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_ResStation",false);
				stationid = "ctb_ResearchStation_" + FactionId ;
				Global.getSector().getFaction("ctb_trader").setShowInIntelTab(true);
				CTBNPCFactionCreatedIntel intel = new CTBNPCFactionCreatedIntel(OrbitEntity);
				// The intel is only registered, and only run as a script, while it is not already
				// done.
				if (!intel.isDone()) {
					Global.getSector().getIntelManager().addIntel(intel);
					Global.getSector().addScript(intel);
				}
			} else if(param.contentEquals("ctb_trader_station3")){
				guardFleetSpawner = true;
				marketName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_DefStation",false);
				MarketConditions.add("population_3");
				MarketConditions.add("ctb_millitary");
				submarkets.add("generic_military");
				industries.remove("orbitalstation");
				industries.add("ctb_station_lv4");
				startAngle = 240;
				// Both branches add militarybase; only the size differs.
				if (isExerelin) {
					industries.add("militarybase");
				} else {
					size = 4;
					industries.add("militarybase");
				}
				stationName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_DefStation",false);
				stationid = "ctb_FleetStation_" + FactionId;
			} else {
				marketName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_StationName",false);
				MarketConditions.add("population_2");
				startAngle = 0;
				stationName = Name + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_StationName",false);
				stationid = "ctb_trader_Station_" + FactionId;
			}
			SectorEntityToken RefiningStation = OrbitEntity.getContainingLocation().addCustomEntity(
					stationid,
					stationName,
					StationType,
					FactionId);
			RefiningStation.addTag("use_station_visual");
			// Start angles of 0, 120 and 240 space the three stations a third of an orbit apart,
			// all 240 units beyond the entity's radius.
			RefiningStation.setCircularOrbitPointingDown(OrbitEntity, startAngle, OrbitEntity.getRadius() + 240, 60);
			RefiningStation.setCustomDescriptionId("ctb_trader_station");
			MarketAPI market = AddMarket(FactionId,RefiningStation,null,marketName,size,MarketConditions,submarkets,industries,0.1f,true,false);
			market.addTag("market_no_officer_spawn");
			if(market.getIndustry("heavyindustry") != null){
				market.getIndustry("heavyindustry").setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
				if(Global.getSettings().getIndustrySpec("heavyindustry").getUpgrade() != null){
					market.getIndustry("heavyindustry").startUpgrading();
				}
				setEventData("CTBNeedNanoFrogeMarket", market);
				CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBNeedNanoFroge",true);
			}
			if(market.getIndustry("orbitalworks") != null){
				market.getIndustry("orbitalworks").setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
				setEventData("CTBNeedNanoFrogeMarket", market);
				CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBNeedNanoFroge",true);
			}
			if(market.getIndustry("militarybase") != null){
				market.getIndustry("militarybase").setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
				if(Global.getSettings().getIndustrySpec("militarybase").getUpgrade() != null){
					market.getIndustry("militarybase").startUpgrading();
				}
			}
			if(market.getIndustry("patrolhq") != null){
				market.getIndustry("patrolhq").setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
			}
			if(Global.getSettings().getIndustrySpec("spaceport").getUpgrade() != null){
				market.getIndustry("spaceport").startUpgrading();
			}
			// Any station-tagged industry gets a beta core, but an existing core is never
			// replaced.
			for(Industry ind : market.getIndustries()){
				if(ind.getSpec().hasTag("station")){
					if(ind.getAICoreId() == null) ind.setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
				}
			}

			market.getAccessibilityMod().modifyFlat("ctb_base_extra_accessbility",
					0.25f, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_stationCreate_01",false));
			PersonAPI admin;
			ImportantPeopleAPI ip = Global.getSector().getImportantPeople();
			if (param.contentEquals("ctb_trader_station2")) {
				admin = CjyToolClass.getCharaAlpha().getPerson();
				admin.getMemoryWithoutUpdate().set("$isCTBAlpha", true);
				if(isExerelinStart) {
					admin.getMemoryWithoutUpdate().set("$CTBExStart", true);
				}
				admin.setMarket(market);
				admin.setPostId("ctb_alpha_post");
				admin.setRankId("ctb_alpha_rank");
				admin.addTag("trade");
				admin.setImportanceAndVoice(PersonImportance.VERY_HIGH, StarSystemGenerator.random);
			} else if (param.contentEquals("ctb_trader_station3")) {
				admin = CjyToolClass.getCharaBeta().getPerson();
				admin.setMarket(market);
				admin.getMemoryWithoutUpdate().set("$CTBCanBuyOfficer", true);
				if(isExerelinStart) {
					admin.getMemoryWithoutUpdate().set("$CTBExStart", true);
				}
				admin.getMemoryWithoutUpdate().set("$isCTBBeta", true);
				admin.setPostId("ctb_sister_post");
				CTBSisterPostChanger.getInstance();
				admin.setRankId("ctb_beta_rank");
				admin.addTag("military");
				admin.setImportanceAndVoice(PersonImportance.VERY_HIGH, StarSystemGenerator.random);
			} else {
				// Any other ctb_trader param gets a newly generated clone officer as admin instead
				// of a named character.
				CjyToolClass.getCharaGamma().getPerson().setRankId("ctb_gamma_rank");
				admin = CTB_BetaSpecialAction.genOfficer("steady",1);
				admin.setPostId(Ranks.POST_ADMINISTRATOR);
				admin.setRankId(Ranks.CLONE);
				CTBSisterPostChanger.getInstance().addNewSister(admin, 1.f);
				admin.setImportanceAndVoice(PersonImportance.HIGH, StarSystemGenerator.random);
			}
			admin.getStats().setSkillLevel("industrial_planning", 1);
			// replace any existing administrator with the new one
			for (PersonAPI p : market.getPeopleCopy()) {
				// Only the first administrator found is removed.
				if (Ranks.POST_ADMINISTRATOR.equals(p.getPostId())) {
					market.removePerson(p);
					ip.removePerson(p);
					market.getCommDirectory().removePerson(p);
					break;
				}
			}
			// The admin is registered with the market, the comm directory with priority 0 and the
			// important people list, so it appears in each of them.
			market.setAdmin(admin);
			market.getCommDirectory().addPerson(admin, 0);
			market.addPerson(admin);
			ip.addPerson(admin);
			// Only the third station spawns the extra guard fleet.
			if (guardFleetSpawner)
			{
				market.getStarSystem().addScript(new CTBExtraGuardFleetSpawner(RefiningStation, FactionId));
			}
		} else {
			SectorEntityToken RefiningStation = OrbitEntity.getStarSystem().addCustomEntity(
					"ctb_RefiningStation_" + FactionId + OrbitEntity.getId(),
					OrbitEntity.getName() + " " + Name,
					StationType, FactionId);
			// The angle is random in 0–200 degrees and the orbit radius is 100–200 units beyond
			// the entity.
			RefiningStation.setCircularOrbitPointingDown(OrbitEntity, (float) Math.random() * 200f, OrbitEntity.getRadius() + ((float)Math.random() * 100)+100, 60);
			RefiningStation.setCustomDescriptionId("ctb_ref_station");
			ArrayList<String> submarkets = new ArrayList<>(Arrays.asList("open_market", "storage"));
			// A player-owned station gets local resources instead of an open market.
			if("player".equals(FactionId)){
				submarkets.clear();
				submarkets.add("local_resources");
				submarkets.add("storage");
			}
			MarketAPI market = AddMarket(FactionId
					, RefiningStation
					, null
					, OrbitEntity.getName() + " " + Name
					, size
					, new ArrayList<String>(Arrays.asList("population_2"))
					, submarkets
					, new ArrayList<String>(Arrays.asList("population","ctb_refining", "spaceport"))
					, Global.getSector().getFaction(FactionId).getTariffFraction()
					, false
					, false);
			// For the player, the extra industries are queued as construction rather than being
			// built at once, and storage is marked as already unlocked.
			if("player".equals(FactionId)){
				market.addIndustry("ctb_cry_pro");
				market.addIndustry("ctb_station");
				market.getIndustry("spaceport").startBuilding();
				market.getIndustry("ctb_refining").startBuilding();
				market.getIndustry("ctb_cry_pro").startBuilding();
				market.getIndustry("ctb_station").startBuilding();
				market.setPlayerOwned(true);
			}
			if("player".equals(FactionId)){
				((StoragePlugin)market.getSubmarket("storage").getPlugin()).setPlayerPaidToUnlock(true);
			}
			PersonAPI admin = Global.getSector().getFaction(FactionId).createRandomPerson();
			admin.setImportanceAndVoice(PersonImportance.HIGH, StarSystemGenerator.random);
			Global.getSector().getImportantPeople().addPerson(admin);
			market.setAdmin(admin);
			market.getCommDirectory().addPerson(admin, 0);
			market.addPerson(admin);
			Global.getSector().getImportantPeople().addPerson(admin);
		}
	}

	/**
	 * The faction comes from mainperson first, then from person, and falls back to "independent".
	 */
	protected String getPersonFaction() {
		if(mainperson != null) {
			return mainperson.getPerson().getFaction().getId();
		} else if(person != null) {
			return person.getFaction().getId();
		}
		return "independent";
	}

	protected String getPersonRank() {
		return null;
	}

	protected String getPersonPost() {
		return null;
	}

	protected String getPersonPortrait() {
		return Global.getSettings().getSpriteName("intel", "chara01");
	}

	protected FullName.Gender getPersonGender() {
		return FullName.Gender.FEMALE;
	}

	/**
	 * Picks a system for the event. Remnant systems are never picked, and neither is any system
	 * holding a non-hidden market or lying inside the bounty no-spawn range around the player.
	 * Returns null when nothing qualifies. Dev mode skips all of this and returns the player's
	 * current system.
	 */
	protected StarSystemAPI SystemPicker(){
		if(Global.getSettings().isDevMode()) return Global.getSector().getPlayerFleet().getStarSystem();
		WeightedRandomPicker<StarSystemAPI> SystemPicker = new WeightedRandomPicker<>();
		for (StarSystemAPI system : Global.getSector().getStarSystems()) {
			if (system.hasTag("theme_remnant")) continue;
			float w = 1f;
			if(system.hasTag("theme_misc_skip")) w *= 1f;
			else if(system.hasTag("theme_misc")) w *= 3f;
			else if(system.hasTag("theme_remnant_no_fleets")) w *= 3f;
			else if(system.hasTag("theme_ruins")) w *= 5f;
			else if(system.hasTag("theme_remnant_destroyed")) w *= 3f;
			else if(system.hasTag("theme_core_unpopulated")) w *= 1f;
			for (MarketAPI market : Misc.getMarketsInLocation(system)) {
				if (!market.isHidden())
					w = 0;
			}
			if (Misc.getDistanceToPlayerLY(system.getLocation()) <
					Global.getSettings().getFloat("personBountyNoSpawnRangeAroundPlayerLY"))
				w = 0;
			if (w > 0) {
				// The base is the planet count including stars; stars are skipped below but still
				// counted here. A hazard of zero or less subtracts 2, a hazard between 0 and 1
				// adds ten times the hazard, and a hazard above 1 adds a flat 10.
				float w2 = system.getPlanets().size();
				for (PlanetAPI planet : system.getPlanets()) {
					if (planet.isStar()) {
						continue;
					}
					if (planet.getMarket() != null){
						float Danger = planet.getMarket().getHazardValue ();
						if(Danger <= 0){
							w2 -= 2f;
						} else if(1f >Danger && Danger > 0f){
							w2 += 10f * Danger;
						} else if(Danger > 1){
							w2 += 10f;
						}
					}
				}
				float dist = system.getLocation().length();
				float distMult = Math.max(0f, 60000f - dist);
				// Example: a ruins system (w = 5) with 4 planet entries, one with hazard 0.5, at
				// 20000 units from the centre gives w2 = 4 + 5 = 9 and distMult = 40000, so a
				// weight of 1,800,000. Systems 60000 units or more out get zero.
				SystemPicker.add(system, w2 * w * distMult);
			}
		}
		return SystemPicker.pick();
	}
}
