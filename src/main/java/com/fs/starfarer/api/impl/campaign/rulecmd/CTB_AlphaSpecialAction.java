/*
 * Carries out rule-command actions for the character returned by CjyToolClass.getCharaAlpha().
 * execute reads the first rule token as an action key and branches on it: it grants or takes
 * items, ships and credits, moves quest flags in person and sector memory, queues portrait
 * expressions and schedules timed dialog lines. Four keys act as rule conditions and return their
 * check result, and every other path returns true. Multi-step flows depend on the rules calling
 * keys in order, such as ALScholarCheck, then ALScholarStorage or ALScholarFleet, then
 * ALScholarStart. Station building keeps one static StationBuilder from InitStationBuilding to
 * ctb_station_build_confirm, and a payScript listener collects instalments when the player pays in
 * parts.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEntityPickerListener;
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MonthlyReport;
import com.fs.starfarer.api.campaign.listeners.EconomyTickListener;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.intel.contacts.ContactIntel;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.Misc.Token;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBBarShopEvent.dealyAction;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager.CTBCharaPortraitsController;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager.CharaFelling;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;
import data.scripts.campaign.bar.events.CTBenableAlphaMemoryDelay;
import data.scripts.campaign.fleet.CTBGredaFleetManager;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.everyframe.CTBObjRunner.CTBRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 给玩家物资的相关操作。
 * 
 */
@SuppressWarnings("unchecked")
public class CTB_AlphaSpecialAction extends BaseCommandPlugin {
	
	/**
	 * Entry point called by the rules engine. The fix price is seeded into the person's memory
	 * before any branching, so even a call with no parameters leaves it set. An empty parameter
	 * list does nothing else, and an unknown action key falls through the whole chain; both return
	 * true.
	 */
	@Override
	public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Token> params, Map<String, MemoryAPI> memoryMap) {
		
		// All state for these actions lives in this person's memory, read through
		// getMemoryWithoutUpdate. Values written in one call are therefore visible to later calls
		// and to rule conditions.
		CTBEventPersonData Alpha = CjyToolClass.getCharaAlpha();
		
		CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
		// The extra-start flag on the player person changes prices, dialog text and rewards in
		// several branches below.
		boolean isExtraStart = false;
		if(Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart")) {
			isExtraStart = true;
		}
		
		// The price is rolled once and then kept. Extra start gives 150000 plus a random multiple
		// of 100 below 50000, so 150000 to 199900. For example, Math.random() = 0.25 gives 125 *
		// 100 + 150000 = 162500. A normal start uses the same spread on top of 300000.
		if(Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBAlphaFixNanoPrice") == null) {
			if(isExtraStart) {
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 150000 + (int)(Math.random() * 500) * 100);
			}else {
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice", 300000 + (int)(Math.random() * 500) * 100);
			}
		}
		
		// This is read after seeding, so the key is present. FixNano2Price displays the value and
		// FixNano2 charges it.
		int fixPrice = Alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTBAlphaFixNanoPrice");
		
		if(!params.isEmpty()){
			// The first token, resolved against memoryMap, selects the action. Some actions read
			// more tokens at index 1 to 3, so the rule must supply them.
			String k = params.get(0).getString(memoryMap);
			
			if(k.equals("NanoEvent")) {
				// On the first visit the mission table gets false, meaning the mission is offered
				// but not accepted, so the read that follows finds a value.
				if(CjyToolClass.getEventData("AlphaNanoEvent","$CTBAlphaMission") == null) {
					CjyToolClass.setEventData("AlphaNanoEvent",false,"$CTBAlphaMission");
				}
				if(CjyToolClass.getEventData("AlphaNanoEvent","$CTBAlphaMission") != null) {
					Alpha.getController().Action_Speak(CharaFelling.HAPPY, null, true);
					Alpha.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
					
					// True means the intel was already accepted, so this visit is the hand-in.
					// False means the mission is now offered and its intel is created.
					if((boolean)CjyToolClass.getEventData("AlphaNanoEvent","$CTBAlphaMission")) {
						// 完成了!?
						CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
						SpecialItemData corrupted = new SpecialItemData("corrupted_nanoforge", null);
						SpecialItemData pristine = new SpecialItemData("pristine_nanoforge", null);
						
						// The hand-in needs either nanoforge in cargo. Dev mode skips this check.
						if(cargo.getQuantity(CargoItemType.SPECIAL, corrupted) == 0f && cargo.getQuantity(CargoItemType.SPECIAL, pristine) == 0f && !Global.getSettings().isDevMode()) {
							// 没有corrupted_nanoforge 和 pristine_nanoforge!?
							Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
							Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
							dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_02",true));
						} else {
							if(isExtraStart) {
								dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_01_EX",true));
							}else {
								dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_01",true));
							}
							
							// This is the delay before the upgrade flag is set: 120 days, or 1 day
							// in dev mode.
							float days = 120f;
							if(Global.getSettings().isDevMode()) {
								days = 1f;
							}
							
							CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(days, "$CTBTellCanUpgradeNanoFroge");
							// The target market was stored by the bar mission event. A pristine
							// nanoforge goes into its heavy industry, or into orbital works when
							// heavy industry is absent, whichever item the player hands over. If
							// neither industry exists, nothing is installed.
							MarketAPI market = (MarketAPI) CTBBarMissionEvent.getEventData("CTBNeedNanoFrogeMarket");
							ContactIntel.addPotentialContact(150f, Alpha.getPerson(), Alpha.getPerson().getMarket(), dialog.getTextPanel());
							
							if(market.getIndustry(Industries.HEAVYINDUSTRY) != null) {
								market.getIndustry(Industries.HEAVYINDUSTRY).setSpecialItem(pristine);
							} else if(market.getIndustry(Industries.ORBITALWORKS) != null) {
								market.getIndustry(Industries.ORBITALWORKS).setSpecialItem(pristine);
							}
							
							CTBObjRunner.getInstance().addRunner(delay); // 延迟结束后设置 $CTBTellCanUpgradeNanoFroge.
							// The corrupted item is checked first, so a player carrying both hands
							// over the corrupted one and gets +0.05 relation and 80000 credits.
							// Both hand-in branches clear the mission flags and the ctb_alphanano
							// important marker.
							if(cargo.getQuantity(CargoItemType.SPECIAL, corrupted) != 0f) {
								AddRemoveCommodity.addItemLossText(corrupted, 1, dialog.getTextPanel());
								Alpha.addRel(0.05f, dialog.getTextPanel(), true);
								Global.getSector().getPlayerFleet().getCargo().removeItems(CargoItemType.SPECIAL, corrupted, 1);
								CjyToolClass.addCreditstoPlayer(80000,cargo,dialog.getTextPanel()); // 80000块.
								CjyToolClass.unsetEventData("CTBNeedNanoFrogeMarket","$CTB_Bar_Mission_Event_Data");
								
								Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBNeedNanoFroge");
								
								Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
								Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
								Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano");
							} else if (cargo.getQuantity(CargoItemType.SPECIAL, pristine) != 0f || Global.getSettings().isDevMode()) {
								AddRemoveCommodity.addItemLossText(pristine, 1, dialog.getTextPanel());
								Alpha.addRel(0.1f, dialog.getTextPanel(), true);
								Global.getSector().getPlayerFleet().getCargo().removeItems(CargoItemType.SPECIAL, pristine, 1);
								CjyToolClass.addCreditstoPlayer(300000,cargo,dialog.getTextPanel()); // 30w块.
								CjyToolClass.unsetEventData("CTBNeedNanoFrogeMarket","$CTB_Bar_Mission_Event_Data");
								
								Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBNeedNanoFroge");
								
								Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
								Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
								Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano");
							}
						}
					}else {
						// The mission is not yet accepted. The person is marked important under
						// the ctb_alphanano reason, and a tracking intel is built.
						Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
						Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
						if(isExtraStart) {
							dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_03_EX",true));
						}else {
							dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_03",true));
						}
						
						Misc.makeImportant(Alpha.getPerson(), "ctb_alphanano");
						// The intel gets its text from the anonymous creator below and carries the
						// Accepted tag. It is tied to the primary entity of the person's market.
						// The last argument names $CTB_AlphaNanoReturn, which both hand-in
						// branches unset.
						CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0f, new CTBCommonImportantIntel.CTBIntelStringCreator() {
							public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
								Color h = Misc.getHighlightColor();
								Color g = Misc.getGrayColor();
								Color tc = Misc.getTextColor();
								float pad = 3f;
								float opad = 10f;
								
								// Shows two images in one row: the person's smile sprite and the
								// corrupted nanoforge icon.
								info.addImages(width, 80f, opad, opad * 2f, new String[]{
										CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CharaFelling.SMILE, ""), 
										Global.getSettings().getSpecialItemSpec("corrupted_nanoforge").getIconName()});
								
								info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_01", false), pad);
							}
							public String getTitle() {
								return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_Title",false);
							}
							
							// Once the intel has ended, its name has the end-marker text appended
							// after a dash.
							public String getName(boolean isEnd) {
								if(isEnd) {
									return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_02",false) + "-" + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);
								} else {
									return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_Nano_String_02",false);
								}
							}
							
						}, new HashSet<>(Arrays.asList(new String[]{"Accepted"})), 
								null, Alpha.getPerson().getMarket().getPrimaryEntity(),
								Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"), "$CTB_AlphaNanoReturn");
						// Only a still-active intel is registered with the intel manager and as a
						// sector script. Only then is the mission flag set to true, so the next
						// NanoEvent call takes the hand-in path.
						if(!intel.isDone()) {
							Global.getSector().getIntelManager().addIntel(intel,false,dialog.getTextPanel());
							Global.getSector().addScript(intel);
							CjyToolClass.setEventData("AlphaNanoEvent",true,"$CTBAlphaMission");
						}
					}
				}
			}
			
			else if(k.equals("FixNano")) {
				if(Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_AlphaNanoReturn")) {
					Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoReturn");
				}
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				
				// The repair consumes one corrupted nanoforge and one alpha core. Dev mode
				// bypasses the check, but the removals and loss lines still run.
				if(Global.getSettings().isDevMode() || (cargo != null && cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) > 0f && cargo.getCommodityQuantity("alpha_core") > 0f)) {
					SpecialItemData special = new SpecialItemData("corrupted_nanoforge", null);
					cargo.removeItems(CargoItemType.SPECIAL, special, 1);
					AddRemoveCommodity.addItemLossText(special, 1, dialog.getTextPanel());
					cargo.removeCommodity("alpha_core", 1);
					AddRemoveCommodity.addCommodityLossText("alpha_core", 1, dialog.getTextPanel());
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_05",true));
					
					Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanUpgradeNanoFroge"); // 去除对超程加速的升级判定
					
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
					
					// The runner receives the memory key $CTB_AlphaNanoFixed in Memory mode, with
					// quantity 0 and a 120-day delay. FixedNano later unsets the same key from
					// sector memory when the result is collected.
					CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(), 
							"Memory", "$CTB_AlphaNanoFixed", 0, 120f);
				} else {
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
					Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
					// A missing nanoforge, or a null cargo, gets one line. Otherwise the missing
					// part must be the alpha core, and the other line is used.
					if(cargo == null || cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0f) {
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04",true));
					}else {
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04B",true));
					}
				}
				
			}else if(k.equals("FixNano2Price")) {
				// The price text is two fragments joined around fixPrice, printed as a plain
				// integer with no grouping.
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_06A",false)+ fixPrice + textManager.GenerateRandomTexts("Alrina_SA_06B",false));
				
			}else if(k.equals("FixNano2")) {
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				
				// This uses the same item check as FixNano, plus credits of at least fixPrice. The
				// credit check applies even in dev mode.
				if((Global.getSettings().isDevMode() || (cargo != null && cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) > 0f && cargo.getCommodityQuantity("alpha_core") > 0f)) && cargo.getCredits().get() >= fixPrice) {
					SpecialItemData special = new SpecialItemData("corrupted_nanoforge", null);
					cargo.removeItems(CargoItemType.SPECIAL, special, 1);
					AddRemoveCommodity.addItemLossText(special, 1, dialog.getTextPanel());
					cargo.removeCommodity("alpha_core", 1);
					// The credits are deducted through the helper, and the same amount is recorded
					// with Alpha.Pay. The small reputation gain goes to the ctb_trader faction,
					// not to the person.
					CjyToolClass.addCreditstoPlayer(-fixPrice,cargo,dialog.getTextPanel());
					Alpha.Pay(fixPrice, dialog.getTextPanel());
					
					// 加一点点reputation吧...
					CjyToolClass.adjRelToFaction(0.02f, "ctb_trader", dialog.getTextPanel(), CoreReputationPlugin.RepActions.CUSTOM);
					
					AddRemoveCommodity.addCommodityLossText("alpha_core", 1, dialog.getTextPanel());
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_05",true));
					
					Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanUpgradeNanoFrogeExtra"); // 去除对超程加速的升级判定
					
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
					
					// The delay is randomised as 90 + (int)(Math.random() * 60), giving 90 to 149
					// days. For example, 0.5 gives 120.
					CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(), 
							"Memory", "$CTB_AlphaNanoFixed", 0, 90 + (int)(Math.random() * 60));
				} else {
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
					Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
					// Failure lines in order of priority: no nanoforge, then too few credits,
					// then, by elimination, no alpha core.
					if(cargo == null || cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("corrupted_nanoforge", null)) <= 0f) {
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04",true));
					}else {
						if(cargo.getCredits().get() < fixPrice) {
							dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_07",true));
						}else {
							dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_04B",true));
						}
					}
				}
				
			}else if(k.equals("FixedNano")) {
				// This collects the result of either repair. It returns the alpha core, adds a
				// pristine nanoforge and clears the sector-level completion flag.
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				SpecialItemData pristine = new SpecialItemData("pristine_nanoforge", null);
				cargo.addCommodity("alpha_core", 1);
				cargo.addItems(CargoItemType.SPECIAL, pristine, 1);
				AddRemoveCommodity.addItemGainText(pristine, 1, dialog.getTextPanel());
				AddRemoveCommodity.addCommodityGainText("alpha_core", 1, dialog.getTextPanel());
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_08",true));
				
				Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphanano"); // 取消Important.
				Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaNanoFixed");
				
				if(isExtraStart) {
					// Re-rolls the price for the next paid repair. (Math.random() - 0.5) * 2000
					// lies between -1000 and 1000, and the int cast truncates toward zero, so the
					// offset runs from -99900 to 99900 in steps of 100. Extra start then ranges
					// 200100 to 399900 and normal start 350100 to 549900. For example, 0.75 gives
					// +50000, so 350000 or 500000.
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice",300000 + (int)((Math.random() - 0.5) * 2000) * 100);
				}else {
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaFixNanoPrice",450000 + (int)((Math.random() - 0.5) * 2000) * 100);
				}
				
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeNanoFrogeExtra", true); // 标注纳米工坊加速修复对应的事件.
				
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false); // 表情.
				
			}
			
			else if(k.equals("EnergyCoreShip")) {
				
				// Gives a ctb_bexhed_Release ship at 70% CR, not mothballed, named from
				// ctb_trader's ship-name list when that faction exists. One CTBCorePowerLimit
				// hullmod comes with it.
				FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_bexhed_Release");
				FactionAPI faction = Global.getSector().getFaction("ctb_trader");
				
				if(faction != null) {
					String name = faction.pickRandomShipName();
					member.setShipName(name);
				}
				
				Global.getSector().getPlayerFleet().getCargo().addHullmods("CTBCorePowerLimit", 1);
				CjyToolClass.addHullmodGainText("CTBCorePowerLimit", 1, dialog.getTextPanel());
				member.getRepairTracker().setCrashMothballed(false);
				member.getRepairTracker().setMothballed(false);
				member.getRepairTracker().setCR(0.70f);
				// The owner is copied from the player flagship, so the player fleet must have a
				// flagship when this runs.
				member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());
				
				Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
				AddShip.addShipGainText(member, dialog.getTextPanel());
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				
				// A normal start unlocks the industry offer immediately. An extra start instead
				// adds a ctb_twilight_Standard ship and 40 erosion ammo, and a 120-day delay
				// runner sets $CTBCanGivePlayerIndustry2 later.
				if(!isExtraStart) {
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanGivePlayerIndustry",true); //存个true.
				}else {
					// 额外开局再给一艘船.
					member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_twilight_Standard");
					faction = Global.getSector().getFaction("ctb_trader");
					if(faction != null) {
						String name = faction.pickRandomShipName();
						member.setShipName(name);
					}
					member.getRepairTracker().setCrashMothballed(false);
					member.getRepairTracker().setMothballed(false);
					member.getRepairTracker().setCR(0.70f);
					member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());
					Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
					cargo.addCommodity("ctb_erosion_ammo", 40f);
					AddRemoveCommodity.addCommodityGainText("ctb_erosion_ammo", 40, dialog.getTextPanel());
					AddShip.addShipGainText(member, dialog.getTextPanel());
					CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(120f, "$CTBCanGivePlayerIndustry2");
					CTBObjRunner.getInstance().addRunner(delay);
				}
				
				// Both starts receive 20 red crystals, and the $CTBAlphaEnergyCoreShip offer flag
				// is cleared after the gift.
				cargo.addCommodity("ctb_red_crystal", 20f); // 给晶体
				AddRemoveCommodity.addCommodityGainText("ctb_red_crystal", 20, dialog.getTextPanel());
				
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBAlphaEnergyCoreShip");
				
			}
			
			else if(k.equals("GiveMsl")) {
				
				// Starter pack: one CTBUseErosionAmmo hullmod, 120 erosion ammo, four ctb_lgm_pod
				// and two ctb_tlaser, each with a matching gain line. The lgm_pod sale tag is also
				// registered with the bar shop event.
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				
				cargo.addHullmods("CTBUseErosionAmmo", 1);
				cargo.addCommodity("ctb_erosion_ammo",120f);
				cargo.addWeapons("ctb_lgm_pod", 4);
				cargo.addWeapons("ctb_tlaser", 2);
				CTBBarShopEvent.addSaleTag("lgm_pod");
				
				CjyToolClass.addHullmodGainText("CTBUseErosionAmmo", 1, dialog.getTextPanel());
				AddRemoveCommodity.addCommodityGainText("ctb_erosion_ammo", 120, dialog.getTextPanel());
				AddRemoveCommodity.addWeaponGainText("ctb_lgm_pod", 4, dialog.getTextPanel());
				AddRemoveCommodity.addWeaponGainText("ctb_tlaser", 2, dialog.getTextPanel());
				
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBAlphaEroMsl");
			}
			
			else if(k.equals("setCanUpgrade")) {
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeNanoFroge", true);
			}
			
			else if(k.equals("canGiveIndustry")) {
				// Resets the industry offer. It clears the first and third offer flags and
				// schedules $CTBCanGivePlayerIndustry2 after 120 days, or 1 day in dev mode.
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_09",true));
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanGivePlayerIndustry");
				if(Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBCanGivePlayerIndustry3")) {
					Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBCanGivePlayerIndustry3");
				}
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_09B",true));
				float days = 120f;
				
				if(Global.getSettings().isDevMode()) {
					days = 1f;
				}
				CTBenableAlphaMemoryDelay delay = new CTBenableAlphaMemoryDelay(days, "$CTBCanGivePlayerIndustry2");
				CTBObjRunner.getInstance().addRunner(delay);
			}
			
			else if(k.equals("GiveIndustry")) {
				// Adds an industry_bp special item whose data is ctb_erosionprod. The gain line
				// uses the localized industry name rather than the item name.
				CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
				SpecialItemData industry = new SpecialItemData("industry_bp","ctb_erosionprod");
				cargo.addItems(CargoItemType.SPECIAL, industry, 1);
				CjyToolClass.addAnythingGainText(textManager.GenerateRandomTexts("Ind_ctb_erosionprod_Name",false), 1, dialog.getTextPanel());
			}
			
			else if(k.equals("BetaEnableQBUpdate")) {
				// Moves the QB mission from this person to the Beta character. It sets Beta's
				// first-upgrade flag, shifts the important marker and lets ctb_trader know the
				// ctb_queenbee hull.
				CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBeeFirst", true);
				Misc.makeUnimportant(Alpha.getPerson(), "QBMission");
				Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "QBMission");
				
				Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_queenbee", true);
			}
			
			else if(k.equals("ShowEroEffect")){
				// The first-person portrait is hidden before part of an image from the CTB_Misc
				// category is shown in its place.
				dialog.getVisualPanel().hideFirstPerson();
				dialog.getVisualPanel().showImagePortion("CTB_Misc", "ero_effect1", 512f, 256f, 0f, 0f, 480f, 240f);
			}
			
			else if(k.equals("ALScholar")) {
				// Clears $CTBScholarEventPerson on both the Beta and Gamma characters. ALScholar_1
				// and ALScholar_2 do nothing in this chain; their effects are in addDelayAction.
				CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().unset("$CTBScholarEventPerson");
				CjyToolClass.getCharaGamma().getPerson().getMemoryWithoutUpdate().unset("$CTBScholarEventPerson");
			} else if(k.equals("ALScholar_1") || k.equals("ALScholar_2")) {
				
			} else if(k.equals("ALScholar_3")) {
				// Starts the research request. It sets the research flag and marks the person
				// important under bringALS, which ALScholarCheck clears only when the ship comes
				// from the player fleet or from dev mode.
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBALScholarResearch", true);
				Misc.makeImportant(Alpha.getPerson(), "bringALS");
				
			} else if(k.equals("ALScholarCheck")) {
				
				boolean has = false; // 如果 停泊军 里不能找到船, 就会找作战船队.
				
				// The search starts among mothballed ships in the storage submarket of the
				// person's market, so that market must have a storage submarket here.
				List<FleetMemberAPI> StorageShips = Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().getMembersListCopy();
				for(FleetMemberAPI mbr : StorageShips) {
					if(mbr == null) {
						continue;
					}
					// Ships match by base hull id, so any AL_scholar variant qualifies. The first
					// match is stored in memory for the later removal step and given a repair
					// pass.
					if(mbr.getHullSpec().getBaseHullId().contentEquals("AL_scholar")) {
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
						if(mbr.needsRepairs()) {
							mbr.getRepairTracker().performRepairsFraction(mbr.getRepairTracker().computeRepairednessFraction());
						}
						has = true;
						break;
					}
				}
				
				// A match in storage fires CTBALSResearchStorage and returns at once, leaving the
				// bringALS marker in place.
				if(has) {
					FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStorage");
					return true;
				}
				
				// With no match in storage, the same search runs over the player's fleet.
				StorageShips = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
				
				for(FleetMemberAPI mbr : StorageShips) {
					if(mbr == null) {
						continue;
					}
					if(mbr.getHullSpec().getBaseHullId().contentEquals("AL_scholar")) {
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
						if(mbr.needsRepairs()) {
							mbr.getRepairTracker().performRepairsFraction(mbr.getRepairTracker().computeRepairednessFraction());
						}
						has = true;
						break;
					}
				}
				
				// In dev mode with no ship found, an AL_scholar_Attack member is created and
				// stored in memory without being added to any fleet or storage.
				if(!has && Global.getSettings().isDevMode()) {
					has = true;
					FleetMemberAPI mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "AL_scholar_Attack");
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
				}
				
				// A match in the fleet, or the dev ship, clears the marker and fires
				// CTBALSResearchFleet.
				if(has) {
					Misc.makeUnimportant(Alpha.getPerson(), "bringALS");
					FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchFleet");
					return true;
				} else {
					// Nothing was found. has is false here, so false is passed as the last
					// argument of the speak action.
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, has);
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_10",true));
				}
				
			} else if(k.equals("ALScholarStorage")) {
				// Removes the ship found by ALScholarCheck from the storage mothballs, then fires
				// CTBALSResearchStart. This relies on $CTBScholarResearchMember still being set.
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().removeFleetMember(mbr);
				FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStart");
			} else if(k.equals("ALScholarFleet")) {
				// The fleet variant removes the stored member from the player fleet, with a loss
				// line, before firing the same start trigger.
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				Global.getSector().getPlayerFleet().getFleetData().removeFleetMember(mbr);
				AddRemoveCommodity.addFleetMemberLossText(mbr, dialog.getTextPanel());
				FireAll.fire(ruleId, dialog, memoryMap, "CTBALSResearchStart");
			} else if(k.equals("ALScholarStart")) {
				// Research time is 120 + (int)(Math.random() * 120), giving 120 to 239 days; for
				// example, 0.5 gives 180. Dev mode uses 3 days. Completion comes through the
				// memory key $CTB_AlphaALSResearchComplete handed to the runner.
				int days = 120 + (int)(Math.random() * 120);
				if(Global.getSettings().isDevMode()) {
					days = 3;
				}
				CTBObjRunner.getInstance().putCommodityToStorageDelay(dialog.getInteractionTarget().getMarket(),
						"Memory", "$CTB_AlphaALSResearchComplete", 0, days);
			} else if(k.equals("ALSCheckTenshi")) {
				// The completion scene branches on a memory flag of the player fleet.
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBPlayerFleetHasTenshi")) {
					FireAll.fire(ruleId, dialog, memoryMap, "CTBALSCompleteHasTenshi");
				} else {
					FireAll.fire(ruleId, dialog, memoryMap, "CTBALSCompleteNoTenshi");
				}
			} else if(k.equals("ALSTenshiConversation1")) {
				Alpha.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, true);
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_11A",false) + Alpha.getPerson().getName().getFirst() + textManager.GenerateRandomTexts("Alrina_SA_11B",false));
				
				PersonAPI Tenshi = CTBScholarBarEvent.getTenshi();
				dialog.getVisualPanel().showSecondPerson(Tenshi);
				
				// The player-fleet flag is cleared as soon as this scene begins.
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBPlayerFleetHasTenshi");
				dialog.getTextPanel().addPara("\"" + Tenshi.getName().getFirst() + "。" + "\"", CTBScholarBarEvent.TenshiColor);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_01",true), CTBScholarBarEvent.TenshiColor);
				
			} else if(k.equals("ALSTenshiConversation2")) {
				
				// The storage submarket is created if missing, because the scholar ship is put
				// back into it.
				if(Alpha.getPerson().getMarket().getSubmarket("storage") == null) {
					Alpha.getPerson().getMarket().addSubmarket("storage");
				}
				
				// The stored member returns to storage. $CTBScholarResearchMember is then reused
				// for a new ctb_apprentice_Standard named from ctb_trader, which the next
				// conversation places in storage.
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				
				Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
				
				mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice_Standard");
				FactionAPI faction = Global.getSector().getFaction("ctb_trader");
				if(faction != null) {
					String name = faction.pickRandomShipName();
					mbr.setShipName(name);
				}
				
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
				
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_12",true));
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_02",true), CTBScholarBarEvent.TenshiColor);
				
			} else if(k.equals("ALSTenshiConversation3")) {
				
				dialog.getVisualPanel().hideSecondPerson();
				dialog.getVisualPanel().hideFirstPerson();
				
				// Reads the member stored by conversation 2, adds it to storage mothballs and
				// shows its card. The ctb_apprentice hull is also made known to ctb_trader.
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				
				Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
				dialog.getVisualPanel().showFleetMemberInfo(mbr);
				Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_apprentice", true);
				
				// Counts down 240 in-game days of unpaused time, converting frame seconds with the
				// campaign clock, then sets $CTBNewScholarA on the person. In dev mode it fires on
				// the first frame. Each call adds a separate script.
				Global.getSector().addScript(new EveryFrameScript() {
					boolean done = false;
					float days = 240f;
					public boolean isDone() {
						return done;
					}
					public boolean runWhilePaused() {
						return false;
					}
					public void advance(float amount) {
						if(done) {
							return;
						}
						float day = Global.getSector().getClock().convertToDays(amount);
						days -= day;
						if(days <= 0f || Global.getSettings().isDevMode()) {
							done = true;
							Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBNewScholarA", true);
						}
					}
				});
				// The member slot is cleared only after the ship has been stored and shown.
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBScholarResearchMember");
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false); // 表情.
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13A",true));
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13B",true));
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_13C",false));
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_03",true), CTBScholarBarEvent.TenshiColor);
				
			} else if(k.equals("ALSTenshiConversation4")) {
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false); // 表情.
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_14",false));
				
			} else if(k.equals("ALSTenshiConversation5")) {
				
				// Restores the person's portrait and info panel before the second speaker is shown
				// again.
				dialog.getVisualPanel().showPersonInfo(Alpha.getPerson(), false);
				dialog.getVisualPanel().showFirstPerson();
				
				dialog.getVisualPanel().showSecondPerson(CTBScholarBarEvent.getTenshi());
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_04",true), CTBScholarBarEvent.TenshiColor);
				
			} else if(k.equals("ALSTenshiConversation6")) {
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_05",true), CTBScholarBarEvent.TenshiColor);
				
				// Holds the portrait on a sad laugh sprite. Conversation 9 calls setPause again
				// with 0 and null before its own expressions.
				Alpha.getController().setPause(1000f, false, Alpha.getController().genSpriteNameDirectly(CharaFelling.SAD, "_laugh0"));
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_15",true));
				
			} else if(k.equals("ALSTenshiConversation7")) {
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_06",true), CTBScholarBarEvent.TenshiColor);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_07",true), CTBScholarBarEvent.TenshiColor);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_08",true), CTBScholarBarEvent.TenshiColor);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_09",true), CTBScholarBarEvent.TenshiColor);
			} else if(k.equals("ALSTenshiConversation8")) {
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_10",true), CTBScholarBarEvent.TenshiColor);
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Tenshi_SA_11",true), CTBScholarBarEvent.TenshiColor);
			} else if(k.equals("ALSTenshiConversation9")) {
				
				Alpha.getController().setPause(0f, false, null);
				Alpha.getController().Action_Laugh(CharaFelling.SAD, CharaFelling.SAD, true);
				Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_16",true));
				
			} else if(k.equals("ALSTenshiConversation10")) {
				
				// Closing scene: the second speaker is hidden and a long expression queue plays
				// between three lines. The completion flag is then cleared from both sector and
				// person memory, the AL_Tenshi sale tag is added and the person is unmarked.
				// ALScholarFinish does the same cleanup on the other route.
				dialog.getVisualPanel().hideSecondPerson();
				Alpha.getController().Action_Custom(CharaFelling.SAD, null, true, "CTB_Chara02_sad_laughspeak");
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_17",true));
				
				Alpha.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, true, "_lie0", 3);
				Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
				Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_18",true));
				
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
				Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
				Alpha.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
				Alpha.getController().Action_Speak(CharaFelling.SMILE, CharaFelling.SMILE, false);
				
				dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_19",true));
				
				Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
				CTBBarShopEvent.addSaleTag("AL_Tenshi");
				Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_apprentice", true);
				Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphaALS");
			} else if(k.equals("ALScholarNoTenshi1")) {
				// Route without the flag: the scholar ship returns to storage, and a fresh
				// ctb_apprentice_Standard fills the member slot, as in conversation 2.
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
				
				mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice_Standard");
				FactionAPI faction = Global.getSector().getFaction("ctb_trader");
				if(faction != null) {
					String name = faction.pickRandomShipName();
					mbr.setShipName(name);
				}
				
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBScholarResearchMember", mbr);
			} else if(k.equals("ALScholarNoTenshi2")) {
				
				// Stores and shows the apprentice, then clears the member slot so no later step
				// reuses it.
				dialog.getVisualPanel().hideFirstPerson();
				FleetMemberAPI mbr = (FleetMemberAPI) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBScholarResearchMember");
				Alpha.getPerson().getMarket().getSubmarket("storage").getCargo().getMothballedShips().addFleetMember(mbr);
				dialog.getVisualPanel().showFleetMemberInfo(mbr);
				
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTBScholarResearchMember");
			} else if(k.equals("ALScholarFinish")) {
				// Besides the shared cleanup, this moves the scholar bar event to state FOURTH.
				dialog.getVisualPanel().showPersonInfo(Alpha.getPerson(), false);
				dialog.getVisualPanel().showFirstPerson();
				Global.getSector().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
				Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_AlphaALSResearchComplete");
				Misc.makeUnimportant(Alpha.getPerson(), "ctb_alphaALS");
				CTBBarShopEvent.addSaleTag("AL_Tenshi");
				Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_apprentice", true);
				CTBScholarBarEvent.setState(CTBScholarBarEvent.State.FOURTH);
			} else if(k.equals("ALScholarNewAShow")) { // 展示船只信息.
				// Creates a ctb_apprentice2_Standard, refreshes the open market's stock, then adds
				// the ship among its mothballed ships and shows its card. The hull and the
				// AL_Tenshi2 sale tag are unlocked as well.
				FleetMemberAPI mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_apprentice2_Standard");
				Alpha.getPerson().getMarket().getSubmarket("open_market").getPlugin().updateCargoPrePlayerInteraction();
				Alpha.getPerson().getMarket().getSubmarket("open_market").getCargo().getMothballedShips().addFleetMember(mbr);
				dialog.getVisualPanel().showFleetMemberInfo(mbr);
				Global.getSector().getFaction("ctb_trader").addKnownShip("ctb_apprentice2", true);
				CTBBarShopEvent.addSaleTag("AL_Tenshi2");
				
			} else if(k.equals("ALScholarNewBSet")) {
				// Freezes the portrait on the _lie0 frame and starts the same 240-day timer that
				// sets $CTBNewScholarA.
				Alpha.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, true, "_lie0", 999);
				
				Global.getSector().addScript(new EveryFrameScript() {
					boolean done = false;
					float days = 240f;
					public boolean isDone() {
						return done;
					}
					public boolean runWhilePaused() {
						return false;
					}
					public void advance(float amount) {
						if(done) {
							return;
						}
						float day = Global.getSector().getClock().convertToDays(amount);
						days -= day;
						if(days <= 0f || Global.getSettings().isDevMode()) {
							done = true;
							Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBNewScholarA", true);
						}
					}
				});
				
			} else if(k.equals("lowRelGreeting")) {
				// Picks a greeting rule from the person's relation minus a hostility penalty of
				// getHostilePoint() * 0.1. With rel 0.5 and 4 points the effective value is 0.1:
				// not below -0.1, but not 0.2 either, so there is no repair. Because the raw rel
				// 0.5 exceeds 0.2, ctbGoodRelAlpha fires.
				float factionRel = Alpha.getPerson().getFaction().getRelToPlayer().getRel();
				float rel = Alpha.getPerson().getRelToPlayer().getRel();
				float hostile = CTBGredaFleetManager.getHostilePoint() * 0.1f;
				boolean again = false;
				
				// An optional second token, again, prevents the faction repair branch.
				if(params.size() > 1 && "again".equals(params.get(1).getString(memoryMap))) {
					again = true;
				}
				
				// At a market that does not belong to the person's faction, only ctbNoFixRelAlpha4
				// fires.
				if(dialog.getInteractionTarget().getMarket().getFaction() == Alpha.getPerson().getFaction()) {
					
					if(rel - hostile >= -0.1f) {
						// Repair branch: the person's relation changes by max(factionRel, -0.2),
						// and the faction relation rises by -factionRel - 0.1, capped at the level
						// for 1. For example, factionRel -0.5 gives a person change of -0.2 and a
						// faction change of 0.4, landing at -0.1.
						if (!again && rel - hostile >= 0.2f && factionRel < -0.2) {
							// 修复faction.
							Alpha.addRel(Math.max(factionRel, -0.2f), dialog.getTextPanel(), false);
							CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
							impact.limit = RepLevel.getLevelFor(1f);
							impact.delta = - factionRel - 0.1f;
							Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact, null, dialog.getTextPanel(), true),
									Alpha.getPerson().getFaction().getId());
							FireBest.fire(ruleId, dialog, memoryMap, "ctbFixRelAlpha");
						} else {
							if(rel > 0.2f) {
								FireBest.fire(ruleId, dialog, memoryMap, "ctbGoodRelAlpha");
							} else {
								FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha");
							}
						}
					} else if(rel - hostile > -0.4f) {
						// An effective value between -0.4 and -0.1 picks ctbNoFixRelAlpha2 when
						// faction standing is above -0.2, and ctbNoFixRelAlpha3 otherwise. At -0.4
						// or lower, the low case uses ctbNoFixRelAlpha4 instead.
						if(factionRel > -0.2) {
							FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha2");
						} else {
							FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha3");
						}
					} else {
						if(factionRel > -0.2) {
							FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha2");
						} else {
							FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha4");
						}
					}
				} else {
					FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelAlpha4");
				}
				
			} else if(k.equals("StopDelayAction")) {
				// Marks one timed sequence, named by the second token, to be cut short. The shared
				// stop-key set lives in the person's memory and is replaced when the stored value
				// is not a Set.
				if(params.size() > 1 ) {
					String k2 = params.get(1).getString(memoryMap);
					final Set<String> stopKey;
					if(Alpha.getPerson().getMemoryWithoutUpdate().contains("$CTBAlphaStopDelayAction") &&
							Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBAlphaStopDelayAction") instanceof Set) {
						stopKey = (Set<String>) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBAlphaStopDelayAction");
					} else {
						stopKey = new HashSet<>();
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaStopDelayAction", stopKey);
					}
					// An empty name adds nothing.
					if(!k2.isEmpty()) {
						stopKey.add(k2);
						// The runner subtracts each advance amount from 0.1 and removes the key
						// once that reaches zero. The mark is therefore brief, and a later
						// addDelayAction with the same name runs in full.
						CTBObjRunner.getInstance().addRunner(new CTBRunner() {
							float delay = 0.1f;
							
							public void advance(float amount) {
								delay -= amount;
							}

							public void whenRemove() {
								stopKey.remove(k2);
							}

							public boolean shouldRemove() {
								return delay <= 0f;
							}

							@Override
							public String getId() {
								return "";
							}

							
						});
					}
				}
				
			} else if(k.equals("addDelayAction")) {
				// Starts a named timed sequence made of doSomethingAfterDelay runners. Each step's
				// stop() checks the stop-key set; when its name is marked, the step prints its own
				// line at once and returns true.
				if(params.size() > 1) {
					String k2 = params.get(1).getString(memoryMap);
					final Set<String> stopKey;
					// The stored stop-key set is used without a type check. The anonymous steps
					// keep a reference to this same set, so changes made by StopDelayAction reach
					// them.
					if(Alpha.getPerson().getMemoryWithoutUpdate().contains("$CTBAlphaStopDelayAction")) {
						stopKey = (Set<String>) Alpha.getPerson().getMemoryWithoutUpdate().get("$CTBAlphaStopDelayAction");
					} else {
						stopKey = new HashSet<>();
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaStopDelayAction", stopKey);
					}
					// The step closures capture this panel, so delayed lines go to the panel open
					// now.
					TextPanelAPI actionText = dialog.getTextPanel();
					if("ALScholar".equals(k2)) {
						actionText.addPara("\".....?\"");
						Alpha.getController().setFelling(CharaFelling.DEFAULT);
						
						Alpha.getController().Action_Blink(null, null, true);
						Alpha.getController().Action_Blink(null, null, false);
						
						// The option stays disabled during the sequence, and the last step enables
						// it again.
						dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops1", false);
						
						// Two steps, at 1 and 2.5. The second switches the expression to smile and
						// re-enables the option.
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 1f, new dealyAction() {
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_20",true));
								Alpha.getController().Action_Speak(null, null, false);
								Alpha.getController().Action_Blink(null, null, false);
								
							}
							
							public boolean stop() {
								if(stopKey.contains("ALScholar")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_20",true));
									return true;
								}
								
								return false;
							}  
						}));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2.5f, new dealyAction() {
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_21",true));
								Alpha.getController().setFelling(CharaFelling.SMILE);
								
								Alpha.getController().Action_Speak(null, null, false);
								Alpha.getController().Action_Speak(null, null, false);
								
								dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops1", true);
							}
							
							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_21",true));
									return true;
								}
								return false;
							}
						}));
						
					} else if ("ALScholar_1".equals(k2)) {
						// ALScholar_1 holds the _lie0 frame, and a single step at 2 speaks and
						// re-enables the option.
						dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops3", false);
						Alpha.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, true, "_lie0", 999);
						actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_22",true));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2f, new dealyAction() {
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_23",true));
								Alpha.getController().Action_Custom(CharaFelling.SAD, null, true, "CTB_Chara02_sad_laughspeak");
								Alpha.getController().Action_Custom(CharaFelling.SAD, CharaFelling.SMILE, false, "CTB_Chara02_sad_laughspeak");
								dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops3", true);
							}
							
							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar_1")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_23",true));
									return true;
								}
								return false;
							}
						}));
					} else if ("ALScholar_2".equals(k2)) {
						// Two steps, at 2 and 4.5. The first holds an angry blink frame, and the
						// second switches to speaking and re-enables the option.
						dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops4", false);
						Alpha.getController().Action_HoldOneFrame(CharaFelling.SAD, null, true, "_blink1", 999);
						actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_24",true));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2f, new dealyAction() {
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara("........");
								Alpha.getController().Action_Blink(CharaFelling.DEFAULT, null, true);
								Alpha.getController().Action_HoldOneFrame(CharaFelling.ANGRY, null, false, "_blink0", 999);
							}
							
							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar_2")) {
									actionText.addPara("........");
									return true;
								}
								return false;
							}
						}));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 4.5f, new dealyAction() {
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_25",true));
								
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
								Alpha.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
								
								dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops4", true);
							}

							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar_2")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_25",true));
									return true;
								}
								return false;
							}
						}));
					} else if ("ALScholar_3".equals(k2)) {
						// Two steps, at 1.5 and 4. The option is re-enabled in the one at 4.
						dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops5", false);
						Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
						Alpha.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
						actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_26",true));
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 1.5f, new dealyAction() {

							@Override
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_27",true));
								
								Alpha.getController().Action_Speak(CharaFelling.DEFAULT, null, true);
								Alpha.getController().Action_Blink(CharaFelling.DEFAULT, null, false);
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
							}
							
							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar_3")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_27",true));
									return true;
								}
								return false;
							}
							
						}));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 4f, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_28",true));
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
								Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
								
								dialog.getOptionPanel().setEnabled("ctb_alpha_scholar_ops5", true);
							}
							
							@Override
							public boolean stop() {
								if(stopKey.contains("ALScholar_3")) {
									actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Alrina_SA_28",true));
									return true;
								}
								return false;
							}
						}));
					} else if("AskDamagedData".equals(k2)) {
						// Takes one damaged rebel data item immediately, then runs three steps at
						// 3, 7 and 9.5. Their stop() always returns false, so StopDelayAction
						// cannot cut this sequence short.
						SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
						
						actionText.addImage(Global.getSettings().getSpecialItemSpec("ctb_damaged_rebel_data").getIconName());
						
						AddRemoveCommodity.addItemLossText(special, 1, actionText);
						Global.getSector().getPlayerFleet().getCargo().removeItems(CargoItemType.SPECIAL, special, 1);
						
						dialog.getOptionPanel().setEnabled("ctb_alpha_ask_buydata_ops1", false);
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3f, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(textManager.GenerateRandomTexts("Alrina_SA_29",true));
								Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
								Alpha.getController().Action_Custom(CharaFelling.SAD, null, false, "CTB_Chara02_sad_laughspeak");
								Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
							}
							
							@Override
							public boolean stop() {
								return false;
							}
						}));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 7f, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara("....");
								Alpha.getController().Action_HoldOneFrame(CharaFelling.ANGRY2, null, true, "_blink1", 100);
							}
							
							@Override
							public boolean stop() {
								return false;
							}
						}));
						
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 9.5f, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								actionText.addPara(textManager.GenerateRandomTexts("Alrina_SA_30",true));
								Alpha.getController().Action_Custom(CharaFelling.SAD, null, true, "CTB_Chara02_sad_laughspeak");
								Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
								Alpha.getController().Action_Speak(CharaFelling.SMILE, CharaFelling.SMILE, false);
								
								dialog.getOptionPanel().setEnabled("ctb_alpha_ask_buydata_ops1", true);
							}
							@Override
							public boolean stop() {
								return false;
							}
						}));
						
					} else if(k2.contains("CTBMotherFind")) {
						
						// Keys containing CTBMotherFind take their delay from the third token. A
						// negative delay only enables ctb_alpha_mother_find_ops. Otherwise the
						// option is disabled, and the same key is fired with FireBest once the
						// delay passes.
						final String key = k2;
						float delay = params.get(2).getFloat(memoryMap);
						if(delay < 0) {
							dialog.getOptionPanel().setEnabled("ctb_alpha_mother_find_ops", true);
						} else {
							dialog.getOptionPanel().setEnabled("ctb_alpha_mother_find_ops", false);
							CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, delay, new dealyAction() {
								@Override
								public void doAction(InteractionDialogAPI dialog) {
									FireBest.fire(ruleId, dialog, memoryMap, key);
								}
								@Override
								public boolean stop() {
									return false;
								}
							}));
						}
						
					} else if("FireBest".equals(k2)) {
						// Generic delayed trigger: the third token names the trigger and the
						// fourth gives the delay. FireBest runs the best matching rule, while
						// FireAll below runs every match.
						final String key = params.get(2).getString(memoryMap);
						float delay = params.get(3).getFloat(memoryMap);
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, delay, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								FireBest.fire(ruleId, dialog, memoryMap, key);
							}
							@Override
							public boolean stop() {
								return false;
							}
						}));
					} else if("FireAll".equals(k2)) {
						final String key = params.get(2).getString(memoryMap);
						float delay = params.get(3).getFloat(memoryMap);
						CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, delay, new dealyAction() {
							@Override
							public void doAction(InteractionDialogAPI dialog) {
								FireAll.fire(ruleId, dialog, memoryMap, key);
							}
							@Override
							public boolean stop() {
								return false;
							}
						}));
					}
				}
				
			}
			
			else if(k.equals("checkPlayerHasRebelData")) {
				// Rule condition: false unless the mother station is alive and some find points
				// exist. With $CTB_CanBuyDamagedData set, any of the four data variants counts;
				// otherwise only the base ctb_damaged_rebel_data does.
				if(CTBMotherStationIntel.isStationStillAlive() && CTBRebelBaseManager.getFindMother() > 0) {
					if(Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_CanBuyDamagedData")) {
						float num = 0f;
						SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
						CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
						num += cargo.getQuantity(CargoItemType.SPECIAL, special);
						special = new SpecialItemData("ctb_damaged_rebel_data2", null);
						num += cargo.getQuantity(CargoItemType.SPECIAL, special);
						special = new SpecialItemData("ctb_damaged_rebel_data3", null);
						num += cargo.getQuantity(CargoItemType.SPECIAL, special);
						special = new SpecialItemData("ctb_damaged_rebel_data4", null);
						num += cargo.getQuantity(CargoItemType.SPECIAL, special);
						return num > 0;
					} else {
						SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
						CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
						return cargo.getQuantity(CargoItemType.SPECIAL, special) > 0;
					}
				}else {
					return false;
				}
			} else if(k.equals("sellData")) {
				// Builds a temporary cargo holding a copy of every data stack the player carries
				// and offers it in a picker. Picked stacks are then removed from the player's real
				// cargo.
				CargoAPI TraderCargo = Global.getFactory().createCargo(true);
				CargoAPI playerCargo = Global.getSector().getPlayerFleet().getCargo();
				SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
				float num = playerCargo.getQuantity(CargoItemType.SPECIAL, special);
				if(num > 0) {
					TraderCargo.addSpecial(special, num);
				}
				special = new SpecialItemData("ctb_damaged_rebel_data2", null);
				num = playerCargo.getQuantity(CargoItemType.SPECIAL, special);
				if(num > 0) {
					TraderCargo.addSpecial(special, num);
				}
				special = new SpecialItemData("ctb_damaged_rebel_data3", null);
				num = playerCargo.getQuantity(CargoItemType.SPECIAL, special);
				if(num > 0) {
					TraderCargo.addSpecial(special, num);
				}
				special = new SpecialItemData("ctb_damaged_rebel_data4", null);
				num = playerCargo.getQuantity(CargoItemType.SPECIAL, special);
				if(num > 0) {
					TraderCargo.addSpecial(special, num);
				}
				
				TextPanelAPI actionText = dialog.getTextPanel();
				
				dialog.showCargoPickerDialog("", textManager.GenerateRandomTexts("Common_String_Confirm",false), textManager.GenerateRandomTexts("Common_String_Cancel",false), true, 200f, TraderCargo, new CargoPickerListener() {
					
					@Override
					public void pickedCargo(CargoAPI cargo) {
						// Counts the picked units and removes each stack from the player by type
						// and data.
						float num = 0;
						List<CargoStackAPI> stacks = cargo.getStacksCopy();
						for(CargoStackAPI stack : stacks) {
							if (stack != null) {
		            			num += stack.getSize();
		            			playerCargo.removeItems(stack.getType(), stack.getData(), stack.getSize());
		            		}
						}
						
						int reward = 0;
						
						// The immediate payment is 100 credits per unit, so 3 picked units give
						// 300.
						float reward2 = num * 100f; // 每个存档100块.
						
						// One roll per unit: while the location is unknown, each unit adds a point
						// when nextInt(100) is below MotherStationFind. Once the location is
						// known, credits are still paid but no points are earned.
						while(num > 0f) {
							num--;
							if(!Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_KnowMotherLocation") && Misc.random.nextInt(100) < CTBModPlugin.MotherStationFind) {
								reward++;
							}
						}
						
						// The hint line appears only while the location is unknown.
						if(reward2 > 0) {
							playerCargo.getCredits().add((int) reward2);
							AddRemoveCommodity.addCreditsGainText((int)reward2, actionText);
							
							if(!Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_KnowMotherLocation")) {
								dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_31",true));
								Alpha.getController().Action_Speak(null, null, true);
								Alpha.getController().Action_Speak(null, null, true);
								Alpha.getController().Action_Speak(null, null, true);
							}
						}
						
						// New points add to any unclaimed total, and the timestamp resets to now,
						// so every sale restarts the 20-day wait checked by hasReward.
						if(Alpha.getPerson().getMemoryWithoutUpdate().contains("$CTB_DataReward")) {
							reward += Alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTB_DataReward");
						}
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_DataReward", reward);
						Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_DataRewardTimestamp", Global.getSector().getClock().getTimestamp());
						
						// Both picking and cancelling return to the option list through
						// PopulateOptions.
						FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
					}
					
					@Override
					public void cancelledCargoSelection() {
						FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
					}
					
					@Override
					public void recreateTextPanel(TooltipMakerAPI panel, CargoAPI cargo, CargoStackAPI pickedUp,
							boolean pickedUpFromSource, CargoAPI combined) {
						// Live preview: each unit in the combined selection is priced at 100,
						// matching the payment.
						int total = 0;
						for (CargoStackAPI stack : combined.getStacksCopy()) {
							total += (int) stack.getSize();
						}
						Color color = Misc.getHighlightColor();
						panel.addPara(textManager.GenerateRandomTexts("Alrina_SA_32",false) + total * 100, color, 10f);
					}
				});
				
			} else if(k.equals("setCanSellData")) {
				// Enables data buying on both the Alpha and Beta characters.
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_CanBuyDamagedData", true);
				CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTB_CanBuyDamagedData", true);
				
			} else if(k.equals("hasReward")) {
				// Rule condition: true only when points and a timestamp are stored, more than 20
				// days have passed since the last sale (any time in dev mode), and the stored
				// total is positive.
				if(Alpha.getPerson().getMemoryWithoutUpdate().contains("$CTB_DataReward") && Alpha.getPerson().getMemoryWithoutUpdate().contains("$CTB_DataRewardTimestamp")) {
					long timestamp = Alpha.getPerson().getMemoryWithoutUpdate().getLong("$CTB_DataRewardTimestamp");
					
					if(Global.getSector().getClock().getElapsedDaysSince(timestamp) > 20 || Global.getSettings().isDevMode()) {
						int reward = Alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTB_DataReward");
						return reward > 0;
					} else {
						return false;
					}
				}
				return false;
			} else if(k.equals("getReward")) {
				// The threshold is checked against the find points as they stood before this claim
				// adds to them.
				float point = CTBRebelBaseManager.getFindMother();
				
				// Above 100 points (above 1 in dev mode), with the location unknown, the station
				// is revealed. This branch neither pays out nor clears the stored points.
				if( (point > 100f || ( Global.getSettings().isDevMode() && point > 1f)) && !Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_KnowMotherLocation") ) {
					// 信息充足.
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_KnowMotherLocation", true);
					CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTB_KnowMotherLocation", true);
					
					CTBMotherStationIntel intel = (CTBMotherStationIntel) Global.getSector().getMemoryWithoutUpdate().get("$CTBMotherIntel");
					
					// The intel comes from sector memory under $CTBMotherIntel and must be present
					// there.
					intel.knowMother(3000000f);
					intel.makeKnown(dialog.getTextPanel());
					
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_KnowEmberBP",true);
					
					FireBest.fire(ruleId, dialog, memoryMap, "CTBMotherFind");
					
				} else {
					// 还不够.
					if(params.size() == 1) {
						// The extra dialog plays only when no second token is given.
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_33",true));
						
						Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
						Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
						Alpha.getController().Action_Speak(CharaFelling.SMILE, CharaFelling.SMILE, false);
					}
					// Each stored point pays 2000 credits, is added to the find points and gives
					// 0.01 relation. For example, 3 points give 6000 credits and +0.03.
					int reward = Alpha.getPerson().getMemoryWithoutUpdate().getInt("$CTB_DataReward");
					Global.getSector().getPlayerFleet().getCargo().getCredits().add(reward * 2000);
					AddRemoveCommodity.addCreditsGainText(reward * 2000, dialog.getTextPanel());
					Alpha.getPerson().getMemoryWithoutUpdate().unset("$CTB_DataReward");
					
					CTBRebelBaseManager.addFindMotherPoint(reward);
					
					if(Global.getSettings().isDevMode()) {
						dialog.getTextPanel().addPara("DEV:\"Mother\" finding:"+point);
					}
					
					Alpha.addRel(0.01f * reward, dialog.getTextPanel(), true);
					
					FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
				}
				
			} else if(k.equals("buyMother")) {
				// The purchase is refused while a runner with id putShipsToStorageDelay exists.
				if(CTBObjRunner.getInstance().hasRunner("putShipsToStorageDelay")) {
					Alpha.getController().Action_Speak(CharaFelling.SAD, CharaFelling.SMILE, true);
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_34",true));
					FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
				} else {
					FireAll.fire(ruleId, dialog, memoryMap, "CTBBuyMotherShip");
				}
				
			} else if(k.equals("removeOption")) {
				// Removes the option whose id is given in the second token.
				String id = params.get(1).getString(memoryMap);
				dialog.getOptionPanel().removeOption(id);
			} else if(k.equals("showRebelInfo")) {
				// Display only: the member is created for the info panel and never added anywhere.
				dialog.getVisualPanel().showFleetMemberInfo(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_mother_auto_Standard"));
			} else if(k.equals("showMotherInfo")) {
				// The first viewing plays the full pitch once, guarded by
				// $CTB_AlphaFirstBuyMother. Later viewings show only the short price line.
				if(!Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_AlphaFirstBuyMother")) {
					Alpha.getPerson().getMemoryWithoutUpdate().set("$CTB_AlphaFirstBuyMother", true);
					
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_35",false));
					dialog.getVisualPanel().showFleetMemberInfo(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_mother_Empty"));
					
					CargoAPI cargo = Global.getFactory().createCargo(true);
					
					TooltipMakerAPI tooltip = dialog.getTextPanel().beginTooltip();
					
					// A throwaway cargo lists the supplies, metals and rare metals amounts for the
					// tooltip; nothing is taken from the player.
					cargo.addCommodity("supplies", 3200f);
					cargo.addCommodity("metals", 22000f);
					cargo.addCommodity("rare_metals", 1200f);
					
					tooltip.showCargo(cargo, 5, true, 10f);
					dialog.getTextPanel().addTooltip();
					
					// Both buy options are removed now and added back by the 5-second step, so
					// neither can be chosen before the pitch ends.
					dialog.getOptionPanel().removeOption("ctb_alpha_buyMother_ops2");
					dialog.getOptionPanel().removeOption("ctb_alpha_buyMother_ops3");
					
					TextPanelAPI actionText = dialog.getTextPanel();
					
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2f, new dealyAction() {
						@Override
						public void doAction(InteractionDialogAPI dialog) {
							actionText.addPara(textManager.GenerateRandomTexts("Alrina_SA_36",true));
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.ANGRY, CharaFelling.ANGRY, false);
						}
						@Override
						public boolean stop() {
							return false;
						}
					}));
					
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3.5f, new dealyAction() {

						@Override
						public void doAction(InteractionDialogAPI dialog) {
							actionText.addPara(textManager.GenerateRandomTexts("Alrina_SA_37",false));
						}

						@Override
						public boolean stop() {
							return false;
						}
					}));
					
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5f, new dealyAction() {

						@Override
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().showPersonInfo(Alpha.getPerson());
							// The pitch text is formatted with two amounts. The charge in
							// buyMotherConfirm is 2000000.
							actionText.addPara(String.format(textManager.GenerateRandomTexts("Alrina_SA_38",true),"2080000","2000000"));
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Blink(CharaFelling.SMILE, null, false);
							Alpha.getController().Action_Speak(CharaFelling.HAPPY, null, false);
							Alpha.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
							
							dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_39",false), "ctb_alpha_buyMother_ops2");
							dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Common_String_Cancel",false), "ctb_alpha_buyMother_ops3");
							// Below 2000000 credits the buy option is dropped and the cancel
							// option is relabeled. Later viewings run the same check.
							if(Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 2000000f) {
								dialog.getOptionPanel().removeOption("ctb_alpha_buyMother_ops2");
								dialog.getOptionPanel().setOptionText(textManager.GenerateRandomTexts("Alrina_SA_40",true), "ctb_alpha_buyMother_ops3");
							}
						}

						@Override
						public boolean stop() {
							return false;
						}
						
					}));
				} else {
					dialog.getTextPanel().addPara(String.format(textManager.GenerateRandomTexts("Alrina_SA_41",true),"2000000"));
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
					Alpha.getController().Action_Speak(CharaFelling.SMILE, null, false);
					if(Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 2000000f) {
						dialog.getOptionPanel().removeOption("ctb_alpha_buyMother_ops2");
						dialog.getOptionPanel().setOptionText(textManager.GenerateRandomTexts("Alrina_SA_40",true), "ctb_alpha_buyMother_ops3");
					}
				}
			} else if (k.equals("showMotherLocation")) {
				// Marks the station system's center on the map, using the intel from sector
				// memory.
				CTBMotherStationIntel intel = (CTBMotherStationIntel) Global.getSector().getMemoryWithoutUpdate().get("$CTBMotherIntel");
				
				dialog.getVisualPanel().showMapMarker(intel.getSystem().getCenter(), textManager.GenerateRandomTexts("Alrina_SA_42",false), 
						Misc.getBrightPlayerColor(), false, null, textManager.GenerateRandomTexts("Alrina_SA_42",false), new HashSet<>());
				
			} else if(k.equals("buyMotherConfirm")) {
				// Charges 2000000 credits and creates a ctb_mother_Empty named from ctb_trader.
				// The ship goes to the storage-delay runner in FleetMember mode with quantity 1,
				// for delivery at the person's market after 120 days (1 in dev mode).
				float days = 120f;
				if(Global.getSettings().isDevMode()) {
					days = 1f;
				}
				Global.getSector().getPlayerFleet().getCargo().getCredits().subtract(2000000f);
				AddRemoveCommodity.addCreditsLossText(2000000, dialog.getTextPanel());
				FleetMemberAPI mbr = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_mother_Empty");
				FactionAPI faction = Global.getSector().getFaction("ctb_trader");
				if(faction != null) {
					String name = faction.pickRandomShipName();
					mbr.setShipName(name);
				}
				CTBObjRunner.getInstance().putCommodityToStorageDelay(Alpha.getPerson().getMarket(),
						"FleetMember", mbr, 1, days);
				Alpha.addRel(0.02f, dialog.getTextPanel(), true);
				Alpha.getPerson().getMemoryWithoutUpdate().set("$CTBBuySuperShipComplete", true);
				
				// Also grants the ctb_mother_product_manager ability and sets its $ability flag in
				// character memory with a 0 expiry.
				Global.getSector().getCharacterData().addAbility("ctb_mother_product_manager");
				AddRemoveCommodity.addAbilityGainText("ctb_mother_product_manager", dialog.getTextPanel());
				
				Global.getSector().getCharacterData().getMemoryWithoutUpdate().set("$ability:ctb_mother_product_manager", true, 0f);
			} else if(k.equals("stationBuildConv")) {
				// Rule condition: the unlock talk is offered only while not yet unlocked and with
				// the person's faction relation above 0.5 (0 in dev mode).
				if(!Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBUnlockBuildStation")) {
					return Alpha.getPerson().getFaction().getRelToPlayer().getRel() > (Global.getSettings().isDevMode() ? 0f : 0.5f);
				}else {
					return false;
				}
			} else if(k.equals("stationBuildOption")) {
				// Rule condition for the build option. With no station spawner running, the
				// persistent builder flag is reset to false. The result is true only with faction
				// relation of at least 0.3 (0 in dev mode), that flag not true, and the unlock
				// flag set.
				if(!CTBObjRunner.getInstance().hasStationSpawner()) {
					Global.getSector().getPersistentData().put("CTB_PlayerStationBuilder",false);
				}
				if( Alpha.getPerson().getFaction().getRelToPlayer().getRel() < (Global.getSettings().isDevMode() ? 0f : 0.3f) ) {
					return false;
				}else {
					if(Global.getSector().getPersistentData().containsKey("CTB_PlayerStationBuilder") && (boolean) Global.getSector().getPersistentData().get("CTB_PlayerStationBuilder")) {
						return false;
					}else {
						return Alpha.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBUnlockBuildStation");
					}
				}
			} else if(k.equals("InitStationBuilding")) {
				// Starts a fresh static builder. Later actions read and change this instance until
				// the confirm step clears it.
				builder = new StationBuilder();
			} else if(k.equals("showBuildingDetails")) {
				// A placeholder option is removed before the real options are built.
				dialog.getOptionPanel().removeOption("ctb_dummy_ops");
				
				// Any station with an overdue instalment blocks a new build. One of two replies is
				// chosen by whether relation is above 0.1, and the method returns early.
				if(hasLatePayment()) {
					float rel = Alpha.getPerson().getRelToPlayer().getRel();
					if(rel > 0.1) {
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_51",true));
						Alpha.getController().Action_Speak(CharaFelling.SMILE, null, true);
						Alpha.getController().Action_Speak(CharaFelling.SMILE, CharaFelling.SMILE, false);
					}else {
						dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_52",true));
						Alpha.getController().Action_Speak(CharaFelling.SAD, null, true);
						Alpha.getController().Action_Speak(CharaFelling.SAD, CharaFelling.SMILE, false);
					}
					
					return true;
				}
				
				// Replaces the visual panel with a 480x800 custom panel drawn by the builder.
				// updateUI then recomputes price and days for the current target and payment mode.
				dialog.hideVisualPanel();
				builder.init(dialog.getVisualPanel().showCustomPanel(480, 800, builder),480,800);
				
				dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_43"), "ctb_station_build_planet_select_ops");
				builder.updateUI();
				
				// 选项.
				if(builder.targetPlanet != null) {
					// Options beyond the planet picker appear only once a target is chosen.
					// Instalment mode adds a monthly-amount selector ranging from 10000 to the
					// smaller of 200000 and the deferred remainder, preset to month_pay.
					dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_44"), "ctb_station_build_payMode_ops");
					if(builder.payMode != 0) {
						dialog.getOptionPanel().addSelector(textManager.GenerateRandomTexts("Alrina_SA_45"), "ctb_building_month", Color.CYAN, 320f, 48f, 10000, Math.min(200000, builder.pay2), ValueDisplayMode.VALUE, null);
						dialog.getOptionPanel().setSelectorValue("ctb_building_month", builder.month_pay);
						dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_46"), "ctb_station_build_update_month_ops");
					}
					
					// The confirm option shows required versus available credits as its tooltip
					// and is disabled when credits fall below the up-front pay.
					dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_47"), "ctb_station_build_confirm_ops", 
							textManager.GenerateRandomTexts("Common_String_Credits") + ": " + builder.pay + " / " + Global.getSector().getPlayerFleet().getCargo().getCredits().get());
					if(Global.getSector().getPlayerFleet().getCargo().getCredits().get() < builder.pay) {
						dialog.getOptionPanel().setEnabled("ctb_station_build_confirm_ops", false);
					}
				}
				dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_48"), "ctb_station_build_cancel_ops");
			} else if(k.equals("ctb_station_build_month_change")){
				// The selector value is rounded to an int, and updateUI uses it as the monthly
				// amount on its next run.
				builder.month_pay = Math.round(dialog.getOptionPanel().getSelectorValue("ctb_building_month"));
			} else if(k.equals("ctb_station_build_paymode_change")) {
				// 切换支付方式
				builder.payMode = builder.payMode == 0 ? 1 : 0;
			} else if(k.equals("playerRefStationBuildPicker")) {
				// Candidate targets are planets of player-owned markets not yet flagged
				// $CTBHasRefStation. Picking one stores it in the builder and fires
				// CTBShowStationBuildingData; with no candidates, a notice is shown instead.
				List<SectorEntityToken> planets = new ArrayList<>();
				for(MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
					if("player".equals(market.getFactionId()) 
							&& market.getPlanetEntity() != null
							&& !market.getPlanetEntity().getMemoryWithoutUpdate().getBoolean("$CTBHasRefStation")) {
						planets.add(market.getPlanetEntity());
					}
				}
				if(!planets.isEmpty()) {
					dialog.showCampaignEntityPicker(textManager.GenerateRandomTexts("Alrina_SA_49"), "", textManager.GenerateRandomTexts("Common_String_Confirm"),
							Global.getSector().getFaction("ctb_trader"), planets,new BaseCampaignEntityPickerListener() {
				
								@Override
				                public void pickedEntity(SectorEntityToken entity) {
									builder.setTarget(entity);
									FireAll.fire(ruleId, dialog, memoryMap, "CTBShowStationBuildingData");
								}
								
								// Any non-null entity may be confirmed.
								public boolean canConfirmSelection(SectorEntityToken token) {
									return token != null;
								}
							});
				} else {
					dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_50"));
				}
			} else if(k.equals("ctb_station_build_confirm")) {
				
				// build uses pay, pay2, days and month_pay from the most recent updateUI, then the
				// builder is dropped.
				builder.build(dialog);
				
				builder = null;
			}
		}
		
		return true;
	}
	
	/**
	 * Static so that one session survives the separate execute calls of a build. It is null
	 * outside a build session.
	 */
	private static StationBuilder builder = null;
	
	/**
	 * Holds one build session (target, payment mode, monthly amount and the figures computed by
	 * updateUI) and draws the contract into its custom panel.
	 */
	private static class StationBuilder extends BaseCustomUIPanelPlugin {
		/**
		 * Charges the up-front pay, starts a player station spawner at the target with the
		 * computed days, adds 0.1 relation and prints a summary. In instalment mode it also
		 * registers a payScript with the current time, days, monthly amount and the remaining
		 * pay2.
		 */
		public void build(InteractionDialogAPI dialog) {
			CTBObjRunner.getInstance().addStationSpawner("player", targetPlanet, days);
			AddRemoveCommodity.addCreditsLossText(pay, dialog.getTextPanel());
			Global.getSector().getPlayerFleet().getCargo().getCredits().subtract(pay);
			CjyToolClass.getCharaAlpha().addRel(0.1f, dialog.getTextPanel(), true);
			
			// The star system name is highlighted in the star's icon color when the system has a
			// star, and in text color otherwise.
			LabelAPI lab = CTBObjRunner.getInstance().getTextManagerInstance().addPara(dialog.getTextPanel(), "StationBuilder_01", Misc.getHighlightColor(),targetPlanet.getStarSystem().getName(),days + "");
			Color hl = Misc.getTextColor();
			if(targetPlanet.getStarSystem().getStar() != null) {
				hl = targetPlanet.getStarSystem().getStar().getSpec().getIconColor();
			}
			lab.setHighlightColors(new Color[] {hl, Misc.getHighlightColor()});
			
			long timeStamp = Global.getSector().getClock().getTimestamp();
			
			if(payMode != 0) {
				payScript sc = new payScript(timeStamp, days, month_pay, pay2, targetPlanet.getName());
				Global.getSector().getListenerManager().addListener(sc);
			}
			
			dialog.hideVisualPanel();
			dialog.getVisualPanel().showPersonInfo(CjyToolClass.getCharaAlpha().getPerson());
			dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("StationBuilder_20", true));
			
			CTBCharaPortraitsController c = CjyToolClass.getCharaAlpha().getController();
			c.Action_Speak(CharaFelling.HAPPY, null, true);
			c.Action_Speak(CharaFelling.HAPPY, null, false);
			c.Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
		}
		
		/**
		 * Set by init. Until then, updateUI returns without drawing.
		 */
		private CustomPanelAPI panel = null;
		float width;
		float height;
		
		public void init(CustomPanelAPI panel, float width, float height) {
			this.panel = panel;
			this.width = width;
			this.height = height;
		}
		
		public void setTarget(SectorEntityToken target) {
			targetPlanet = target;
		}
		
		/**
		 * 0 pays everything up front with a 10% discount. Any other value pays 30% now and the
		 * rest monthly.
		 */
		int payMode = 0;
		
		/**
		 * The monthly instalment, taken from the dialog selector.
		 */
		int month_pay = 10000;
		/**
		 * Elements added by the last updateUI. They are removed before each redraw so the panels
		 * do not stack.
		 */
		List<TooltipMakerAPI> uiList = new ArrayList<>();

		SectorEntityToken targetPlanet = null;
		
		int getMonth_pay() {
			return month_pay;
		}
		
		/**
		 * The price is basePrice plus a distance charge plus two fixed amounts set in updateUI.
		 */
		int basePrice = 250000;
		/**
		 * pay is charged at confirm, pay2 is the deferred remainder in instalment mode, and days
		 * is the build time. updateUI computes all three.
		 */
		int pay = 0;
		int pay2 = 0;
		
		int days = 1;
		public void updateUI() {
			if(panel == null) {
				return;
			}
			
			for(TooltipMakerAPI t : uiList) {
				panel.removeComponent(t);
			}
			uiList.clear();
			
			CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
			
			TooltipMakerAPI tooltip = panel.createUIElement(width, height, true);
			panel.addUIElement(tooltip).inTL(0, 0);
			tooltip.setForceProcessInput(false);
			
			tooltip.addSectionHeading(textManager.GenerateRandomTexts("StationBuilder_02",false), Alignment.MID, 10);
			
			tooltip.addPara(String.format(textManager.GenerateRandomTexts("StationBuilder_03",false),Global.getSector().getFaction("player").getDisplayNameLong() + "   " + Global.getSector().getPlayerPerson().getNameString()), 10f);
			tooltip.addPara(String.format(textManager.GenerateRandomTexts("StationBuilder_04",false),Global.getSector().getFaction("ctb_trader").getDisplayNameLong() + "   " + CjyToolClass.getCharaAlpha().getPerson().getNameString()), 10f);
			tooltip.addPara(textManager.GenerateRandomTexts("StationBuilder_05"),10f);
			
			if(targetPlanet == null) {
				tooltip.addPara(textManager.GenerateRandomTexts("StationBuilder_06"),10f);
			}else {
				LabelAPI lab = textManager.addPara(tooltip, "StationBuilder_07", Misc.getHighlightColor(), 10f, new String[]{targetPlanet.getName(),targetPlanet.getStarSystem().getName()});
				
				Color hl = Misc.getTextColor();
				if(targetPlanet.getStarSystem().getStar() != null) {
					hl = targetPlanet.getStarSystem().getStar().getSpec().getIconColor();
				}
				// 替换颜色
				lab.setHighlightColors(Misc.getTextColor(), hl);
			}
			
			int price_t = 0;
			
			int b1 = 480000;
			int b2 = 220000;
			
			// Base time is 90 days when paying up front or 150 days with instalments, then
			// stretched by distance.
			days = payMode == 0 ? 90 : 150;
			
			if(targetPlanet != null) {
				// Distance is in light years from the person's market entity. The charge is ly *
				// 0.01 * basePrice, which is 2500 per light year, and days are multiplied by 1 +
				// 0.04 * ly. At 10 ly the charge is 25000, and 90 days become 126 (150 become
				// 210).
				float ly = Misc.getDistanceLY(CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(), targetPlanet);
				price_t = (int) (ly * 0.01f * basePrice);
				
				days = (int)(days * (1f + (ly * 0.04)));
			}
			
			textManager.addPara(tooltip, "StationBuilder_08", 10f, new String[]{basePrice + "",price_t + ""});
			textManager.addPara(tooltip, "StationBuilder_09", Misc.getHighlightColor(), 10f, new String[]{b1 + "",b2 + ""});
			textManager.addPara(tooltip, "StationBuilder_10", Misc.getTextColor(), 10f, new String[]{payMode == 0 ? textManager.GenerateRandomTexts("StationBuilder_11") : textManager.GenerateRandomTexts("StationBuilder_12")});
			
			// Total is 250000 + charge + 480000 + 220000; at 10 ly that comes to 975000.
			int total = basePrice + price_t + b1 + b2;
			pay = total;
			// Instalments: 30% now and the rest deferred, so 975000 gives pay 292500 and pay2
			// 682500. The late-month limit and a 5% surcharge are shown as contract terms.
			if(payMode != 0) {
				int month = getMonth_pay();
				pay = (int) (total * 0.3f);
				pay2 = total - pay;
				textManager.addPara(tooltip, "StationBuilder_13", 10f, 
						new String[]{pay + "",month + "",pay2 + "",CTBModPlugin.stationBuildPaymentLateMonth + "","5%"});
			} else {
				// Up front: 10% off, so 975000 becomes 877500, all charged at once.
				textManager.addPara(tooltip, "StationBuilder_14", 10f, new String[] {"-10%"});
				total = (int) (0.9f * total);
				pay = total;
				
				tooltip.addPara(textManager.GenerateRandomTexts("StationBuilder_15"), 10f,
						Misc.getHighlightColor(), new String[] {
								total + ""
				});
			}
			
			tooltip.addPara(textManager.GenerateRandomTexts("StationBuilder_16"), 10f,
					Misc.getHighlightColor(), new String[] {
							days + ""
			});
			
			// Dev mode sets days to 1 and cuts pay and pay2 to a tenth after the text is drawn.
			// The panel therefore shows normal figures while build uses the reduced ones.
			if(Global.getSettings().isDevMode()) {
				days = 1;
				tooltip.addPara("DEV-Mode:  days = 1", 10f);
				tooltip.addPara("DEV-Mode:  payment * 0.1", 10f);
				pay = (int) (pay * 0.1);
				pay2 = (int) (pay2 * 0.1);
			}
			
			if(targetPlanet != null) {
				tooltip.addSectorMap(width, 200f   , targetPlanet.getStarSystem(), 10f);
			}
		} // 主要绘制.
	} // UI绘制程序.
	
	
	/**
	 * True if any station in the late map is currently marked overdue.
	 */
	private static boolean hasLatePayment() {
		for(boolean b : getLateMap().values()) {
			if(b) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Maps station name to an overdue flag, kept in the person's memory and created on first use.
	 * payScript writes the entries and removes a station once it is paid off.
	 */
	private static Map<String, Boolean> getLateMap(){
		PersonAPI alpha = CjyToolClass.getCharaAlpha().getPerson();
		if(!alpha.getMemoryWithoutUpdate().contains("$CTB_Building_Late_Map")) {
			alpha.getMemoryWithoutUpdate().set("$CTB_Building_Late_Map", new HashMap<String, Boolean>());
		}
		return (Map<String, Boolean>) alpha.getMemoryWithoutUpdate().get("$CTB_Building_Late_Map");
	}
	
	/**
	 * Collects deferred build payments. The first charge comes on the first economy tick after
	 * days have elapsed. After that, each month end charges again while the listener stays
	 * registered.
	 */
	private static class payScript implements EconomyTickListener {
		
		private final long timeStamp;
		private final int days;
		private final int pay_month;
		/**
		 * Starts at pay2 and drops by every amount charged, surcharges included.
		 */
		private int rem_pay;
		private final String stationName;
		
		private payScript(long timeStamp,int days,int payMonth, int totalPay,String stationName) {
			this.timeStamp = timeStamp;
			this.days = days;
			pay_month = payMonth;
			rem_pay = totalPay;
			this.stationName = stationName;
		}
		
		/**
		 * Guards reportEconomyTick so that it charges at most once.
		 */
		private boolean first = true;
		
		public void reportEconomyTick(int iterIndex) {
			if(!first) {
				return;
			}
			if(Global.getSector().getClock().getElapsedDaysSince(timeStamp) < days) {
				return;
			}
			
			pay(false);
			
			first = false;
		}
		
		/**
		 * Records this station's charge for the current month under Month_ plus the month number
		 * in persistent data, keyed by station name. Other payScripts subtract these amounts from
		 * the credits they see as available.
		 */
		private void save(int need) {
			if(!Global.getSector().getPersistentData().containsKey("CTB_Monthly_Pay_Recorder")) {
				Global.getSector().getPersistentData().put("CTB_Monthly_Pay_Recorder", new HashMap<String, Map<String, Integer>>());
			}
			
			Map<String, Map<String, Integer>> map = (Map<String, Map<String, Integer>>) Global.getSector().getPersistentData().get("CTB_Monthly_Pay_Recorder");
			String key = "Month_" + Global.getSector().getClock().getMonth();
			if(!map.containsKey(key)) {
				map.put(key, new HashMap<>());
			}
			
			map.get(key).put(stationName, need);
			
		}
		
		/**
		 * Sums every recorded charge for the current month, including any earlier entry for this
		 * station.
		 */
		private int getOtherPay() {
			int other = 0;
			if(Global.getSector().getPersistentData().containsKey("CTB_Monthly_Pay_Recorder")) {
				Map<String, Map<String, Integer>> map = (Map<String, Map<String, Integer>>) Global.getSector().getPersistentData().get("CTB_Monthly_Pay_Recorder");
				String key = "Month_" + Global.getSector().getClock().getMonth();
				if(map.containsKey(key)) {
					Map<String, Integer> m = map.get(key);
					for(String k : m.keySet()) {
						other+=m.get(k);
					}
				}
			}
			return other;
		}
		/**
		 * late counts consecutive failed payments. extra is the accumulated surcharge added to
		 * each charge until a payment succeeds.
		 */
		int late = 0;
		int extra = 0;
		
		/**
		 * The report line saved on an overdue month, shown as a campaign message by the next
		 * month-end call.
		 */
		String lastMessage = null;
		/**
		 * Charges one instalment. month is true for month-end calls, which first show any pending
		 * overdue message and cost 0.01 * max(1, late - 4) relation; for example, late 6 costs
		 * 0.02.
		 */
		private void pay(boolean month) {
			if(month && lastMessage != null) {
				CjyToolClass.getCharaAlpha().addRel(-0.01f * Math.max(1, late - 4), null, true);
				Global.getSector().getCampaignUI().addMessage(lastMessage);
				lastMessage = null;
			}
			// The charge is min(pay_month, rem_pay) + extra. For example, pay_month 50000, rem_pay
			// 30000 and extra 0 give 30000.
			int needPay = pay_month;
			if(rem_pay<needPay) {
				needPay = rem_pay;
			}
			
			needPay += extra;
			
			float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
			// Credits already committed by stations this month, as recorded by save, are treated
			// as unavailable.
			credits -= getOtherPay();
			
			boolean nope = false;
			
			// A payment must leave at least stationBuildPaymentMin; otherwise nothing is charged
			// and late grows. On month-end calls, once late reaches stationBuildPaymentLateMonth,
			// 5% of rem_pay is added to extra and the station is marked overdue; for example,
			// rem_pay 400000 adds 20000.
			if(credits < needPay + CTBModPlugin.stationBuildPaymentMin) {
				needPay = 0;
				late++;
				if(month && late >= CTBModPlugin.stationBuildPaymentLateMonth) {
					extra += (int)(rem_pay * 0.05f);
					getLateMap().put(stationName, true);
					nope = true;
				}
			} else {
				// A successful payment clears late, extra and the overdue mark.
				late = 0;
				extra = 0;
				getLateMap().put(stationName, false);
			}
			
			// The amount is recorded before the report node is updated, and it is zero when the
			// payment failed.
			save(needPay);
			
			CjyToolClass.addCampaignMessageInDev("DEV next month payment: " + needPay + " / " + pay_month + "  late/extra: " + late + "/" + extra, null);
			
			MonthlyReport report = SharedData.getData().getCurrentReport();
			// Gets this station's node under the colonies node of the current monthly report. Its
			// upkeep is set to the charge below.
			MonthlyReport.FDNode stationNode = report.getNode(report.getColoniesNode(), new String[]{"ctb_station_building_pay_month_" + stationName});
			
			// When rem_pay reaches zero or less, the listener removes itself and drops the station
			// from the late map.
			rem_pay -= needPay;
			
			if(rem_pay <= 0) {
				Global.getSector().getListenerManager().removeListener(this);
				getLateMap().remove(stationName);
			}
			
			stationNode.upkeep = needPay;
			// The node name shows the remaining amount and any surcharge. On an overdue month,
			// this name is kept for next month's message.
			stationNode.name = String.format(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("StationBuilder_17"),stationName,rem_pay + "")
					+ (extra > 0 ? String.format(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("StationBuilder_19"), extra + "") : "");
			if(nope) {
				lastMessage = stationNode.name;
			}
			stationNode.icon = Global.getSector().getFaction("ctb_trader").getCrest();
		}
		
		/**
		 * Month-end path: charges each month once the build days have elapsed.
		 */
		public void reportEconomyMonthEnd() {
			if(Global.getSector().getClock().getElapsedDaysSince(timeStamp) < days) {
				return;
			}
			
			pay(true);
		}
	}
}
