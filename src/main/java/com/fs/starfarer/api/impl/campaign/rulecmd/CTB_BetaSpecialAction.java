/*
 * Runs dialog actions for one rule command, picked by the first rule parameter. These cover
 * officer hiring (a fixed-tier flow and a price-driven random flow), the QB mission chain and hull
 * upgrade, energy-core hull conversion, rebel data trading, greeting selection by reputation, a
 * pursuing hostile fleet, and timed dialog beats. Actions pass state through the memory of the
 * person returned by CjyToolClass.getCharaBeta(), sector memory and sector persistent data, so
 * most only work after an earlier action has set their keys. The static pickers and uniqueOfficers
 * list are filled by LoadOfficerData, which has to run before any officer is generated. The
 * random-hire flow runs HireOfficerPriceSelector, HireOfficerGachaSaveSelector and
 * HireOfficerGachaPreview, then either HireOfficerGachaConfirm or HireOfficerGachaAbort.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.FleetMemberPickerListener;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.intel.contacts.ContactIntel;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.ValueDisplayMode;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBBarShopEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBEventPersonData;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.fleet.CTBGredaFleetManager;
import data.scripts.campaign.intel.bases.CTBMotherStationIntel;
import data.scripts.campaign.intel.bases.CTBRebelBaseManager;
import data.scripts.everyframe.CTBObjRunner;
import data.scripts.world.systems.CTBSystemGenerator;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rule command whose execute is called with the rule's parameter tokens. The nested listener,
 * fleet script and runner classes, plus the static officer tables and generators, support those
 * actions and can also be called from elsewhere through the public static members.
 */
public class CTB_BetaSpecialAction extends BaseCommandPlugin {
    /**
     * Pool of fourteen combat skills, each added with no explicit weight. Random skill draws in
     * OfficerPreview, genOfficer and generateOfficerV2 pick from it, and genSuperBella and
     * genSuperman raise every entry to level 2.
     */
    private static final WeightedRandomPicker<String> skillPicker = new WeightedRandomPicker<>();

    static {
        skillPicker.add("ballistic_mastery");
        skillPicker.add("energy_weapon_mastery");
        skillPicker.add("missile_specialization");
        skillPicker.add("ordnance_expert");
        skillPicker.add("target_analysis");
        skillPicker.add("damage_control");
        skillPicker.add("combat_endurance");
        skillPicker.add("field_modulation");
        skillPicker.add("gunnery_implants");
        skillPicker.add("helmsmanship");
        skillPicker.add("impact_mitigation");
        skillPicker.add("point_defense");
        skillPicker.add("systems_expertise");
        skillPicker.add("polarized_armor");
    }

    /**
     * Last price chosen on the hire selector, shared by every call because it is static. It starts
     * at 5000, becomes the selector's default, is charged on save and is refunded when the preview
     * hits cooldown. Being a static field, it is not part of the sector's saved state.
     */
    public static int gachaPayRecorder = 5000;
    /**
     * Upper limit of the hire price selector. It matches the 100000 divisor in genOfficerV2Random,
     * where a price at this cap gives payLevel 1.
     */
    private static final int maxPayForOfficer = 100000;

    /**
     * Clock timestamp of the last random hire. Zero means it has not been loaded yet in this
     * session, and HireOfficerGachaSaveSelector then fills it from person memory or from the
     * current clock.
     */
    public static long gachaTimestamp = 0;
    public static final String QBMissionSysKey = "$QBMissionSys";

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (params.isEmpty()) return true;
        String action = params.get(0).getString(memoryMap);
        TextPanelAPI text = dialog.getTextPanel();
        CTBEventPersonData Beta = CjyToolClass.getCharaBeta();
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        // A flag on the player person that selects the cheaper price table, lower story-point
        // costs and the alternative officer lines in several branches.
        boolean isExtraStart = Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart");
        if (action.equals("BuyOfficerInit")) {
            text.addPara(textManager.GenerateRandomTexts("Bella_SA_01", true));
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
        } else if (action.equals("hireOfficerOps")) {
            // The hire mode comes from the mod settings. mode1 fires the random-hire rules, mode2
            // only prints a notice and returns to the main options, and any other value falls back
            // to the fixed-tier rules.
            if (CTBModPlugin.officerHireMode.equals("mode1")) {
                FireAll.fire(ruleId, dialog, memoryMap, "CTBHireOfficerOpsGacha");
            } else if (CTBModPlugin.officerHireMode.equals("mode2")) {
                text.addPara("未完成功能 请使用Lunalib的功能切换招募模式/Unsupported mode. check LunaSettings");
                FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
            } else {
                FireAll.fire(ruleId, dialog, memoryMap, "CTBHireOfficerOldOps");
            }
        } else if (action.equals("HireOfficerPriceSelector")) {
            // Credits are truncated to int. The selector runs from 5000 up to the credits clamped
            // into 5000..100000, so 30000 credits gives a 5000–30000 range, and 2000 credits still
            // gives a range of 5000–5000.
            int playerCredits = (int) Global.getSector().getPlayerFleet().getCargo().getCredits().get();
            dialog.getOptionPanel().addSelector(textManager.GenerateRandomTexts("Bella_SA_42"),
                    "ctb_hire_price", Color.CYAN, 320f, 48f, 5000, Math.min(maxPayForOfficer, Math.max(5000, playerCredits)),
                    ValueDisplayMode.VALUE, textManager.GenerateRandomTexts("Bella_SA_43"));
            // The starting value is the smallest of the cap, the remembered price and the credits.
            // With a remembered price of 50000 and 30000 credits it starts at 30000. It can fall
            // below the 5000 floor when credits are short, which is the case the next check
            // handles.
            dialog.getOptionPanel().setSelectorValue("ctb_hire_price", Math.min(maxPayForOfficer, Math.min(gachaPayRecorder, playerCredits)));
            // Below 5000 credits the player cannot pay even the minimum, so the confirm option is
            // disabled and only the abort option added below stays usable.
            if (playerCredits < 5000) {
                dialog.getOptionPanel().setEnabled("ctb_beta_officer_gacha_confirm", false);
            }
            dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Bella_SA_44"),
                    "ctb_beta_officer_gacha_abort");
        } else if (action.equals("HireOfficerGachaSaveSelector")) {
            // The chosen amount is charged in full here, before any roll. HireOfficerGachaPreview
            // either refunds all of it (cooldown) or keeps part and parks the rest under
            // $CTBBetaPlayerGachaPay for a possible abort.
            gachaPayRecorder = (int) dialog.getOptionPanel().getSelectorValue("ctb_hire_price");
            AddRemoveCommodity.addCreditsLossText(gachaPayRecorder, dialog.getTextPanel());
            Global.getSector().getPlayerFleet().getCargo().getCredits().subtract(gachaPayRecorder);
            // Lazy load: the static timestamp is empty after a game load, so it is restored from
            // the saved person memory key when present, otherwise the current time becomes the
            // reference for elapsed-day counting.
            if (gachaTimestamp == 0) {
                if (Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaPlayerGachaTimestamp")) {
                    gachaTimestamp = Beta.getPerson().getMemoryWithoutUpdate().getLong("$CTBBetaPlayerGachaTimestamp");
                } else {
                    gachaTimestamp = Global.getSector().getClock().getTimestamp();
                }
            }
            dialog.getOptionPanel().clearOptions();
        } else if (action.equals("HireOfficerGachaPreview")) {
            int price = gachaPayRecorder;
            float gachaDelay = 0;
            // The cooldown is kept in persistent data as a float number of days. A missing entry
            // is treated as zero, so the first preview is never blocked.
            if (Global.getSector().getPersistentData().containsKey("CTBGachaCoolDown")) {
                gachaDelay = (float) Global.getSector().getPersistentData().get("CTBGachaCoolDown");
            }
            // cooldown shrinks by the days passed since the last gacha
            if (Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaPlayerGachaTimestamp")) {
                // The cooldown only decays once a hire has been recorded on the person. The days
                // elapsed since the static timestamp are subtracted, clamped at zero, and the
                // timestamp is moved to now so the same days are not subtracted twice on a later
                // preview.
                long timestamp = Global.getSector().getClock().getTimestamp();
                float days = Global.getSector().getClock().getElapsedDaysSince(gachaTimestamp);
                // When the clock has not moved since the last check, both values are left alone.
                // This keeps repeated previews within one frame from touching the stored cooldown.
                if (gachaTimestamp != timestamp) {
                    gachaTimestamp = timestamp;
                    gachaDelay = Math.max(0, gachaDelay - days);
                    if (Global.getSettings().isDevMode()) {
                        gachaDelay = 0;
                    }
                    Global.getSector().getPersistentData().put("CTBGachaCoolDown", gachaDelay);
                }
            }
            // Each 1000 credits paid offsets one day of cooldown. With 30 days left, a 20000 price
            // gives 30 − 20 = 10, which is still blocked, while 40000 gives −10 and may roll.
            // Paying more therefore shortens the wait.
            float delay = gachaDelay - (price * 1.0f / 1000);
            boolean onCooldown = delay > 0;
            // On cooldown, the whole amount charged at save time is returned from gachaPayRecorder
            // and the dialog goes back to the main options without rolling.
            if (onCooldown) {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_45"));
                FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
                AddRemoveCommodity.addCreditsGainText(gachaPayRecorder, dialog.getTextPanel());
                Global.getSector().getPlayerFleet().getCargo().getCredits().add(gachaPayRecorder);
            } else {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_46"));
                // The random float drives both the 10% unique-officer gate and the rolled officer
                // level inside genOfficerV2Random. The result is kept in person memory so that
                // Confirm and Abort, which run as separate rule calls, can reach it.
                officerHireData hireData = genOfficerV2Random(price, Misc.random.nextFloat(), true);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPlayerGachaData",
                        hireData);
                CjyToolClass.adjRelToFaction(0.01f, "ctb_trader", text, CoreReputationPlugin.RepActions.CUSTOM);
                // The fee kept on a roll is 30% of the price with a 3000 floor. 5000 keeps 3000,
                // and 50000 keeps 15000.
                int pay = (int) Math.max(price * 0.3f, 3000);
                Beta.Pay(pay, text);
                int storyPoint = 0;
                // Story-point cost rises with the price in 10000 steps above 40000. For example,
                // 75000 falls in the >70000 band and costs 4, or 2 on the extra start. At 50000 or
                // below on the extra start no story option is set.
                if (price > 90000) {
                    storyPoint = isExtraStart ? 4 : 6;
                } else if (price > 80000) {
                    storyPoint = isExtraStart ? 3 : 5;
                } else if (price > 70000) {
                    storyPoint = isExtraStart ? 2 : 4;
                } else if (price > 60000.004f) {
                    storyPoint = isExtraStart ? 1 : 3;
                } else if (price > 50000) {
                    storyPoint = isExtraStart ? 0 : 2;
                } else if (price > 40000) {
                    storyPoint = isExtraStart ? 0 : 1;
                }
                if (storyPoint > 0) {
                    SetStoryOption.set(dialog, storyPoint, "ctb_beta_officer_gacha_cofirm",
                            "hireMerc", "ui_char_spent_story_point_leadership",
                            String.format(textManager.GenerateRandomTexts("Bella_SA_58"),
                            Beta.getPerson().getNameString()));
                }
                // What is left after the fee is stored as the refundable part: 50000 − 15000
                // leaves 35000, which HireOfficerGachaAbort pays back.
                price -= pay;
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPlayerGachaPay", price);
                gachaTimestamp = Global.getSector().getClock().getTimestamp();
                // Each successful roll adds 15 days of cooldown, capped at 130. The new timestamp
                // is written both to the static field and to person memory so decay can resume
                // after a reload.
                gachaDelay = Math.min(130f, gachaDelay + 15);
                Global.getSector().getPersistentData().put("CTBGachaCoolDown", gachaDelay);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPlayerGachaTimestamp", gachaTimestamp);
                hireData.createTooltip(dialog);
            }
        } else if (action.equals("HireOfficerGachaConfirm")) {
            // The roll was stored by HireOfficerGachaPreview. Without a prior preview this cast
            // yields null and the following lines have no officer to use.
            officerHireData hireData = (officerHireData) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaPlayerGachaData");
            // Clears any officer left over from the fixed-tier flow so that an OfficerGet fired
            // later cannot hand over a second, older officer.
            Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBBetaOfficer");
            text.addPara(hireData.officer.getNameString() + textManager.GenerateRandomTexts("Bella_SA_08", false));
            // A text id from the special-portrait or unique tables takes priority. Otherwise the
            // prebuilt personality line is used, and if both are null nothing is printed.
            if (hireData.textId != null) {
                text.addPara(hireData.officer.getNameString() + ": " + textManager.GenerateRandomTexts(hireData.textId, false));
            } else if (hireData.text != null) {
                text.addPara(hireData.officer.getNameString() + ": " + hireData.text);
            }
            float gachaDelay = 0f;
            if (Global.getSector().getPersistentData().containsKey("CTBGachaCoolDown")) {
                gachaDelay = (float) Global.getSector().getPersistentData().get("CTBGachaCoolDown");
            }
            // Hiring takes 5 days off the cooldown, and the min keeps it at or below 120. There is
            // no lower bound at this step, so the value can go below zero until the next preview
            // with elapsed time clamps it at zero.
            gachaDelay = Math.min(120f, gachaDelay - 5);
            Global.getSector().getPersistentData().put("CTBGachaCoolDown", gachaDelay);
            Global.getSector().getPlayerFleet().getFleetData().addOfficer(hireData.officer);
            // The person is offered as a contact once. Only when the mod's star system exists, and
            // the $CTBIsContact flag then stops this from repeating on later hires.
            if (CTBSystemGenerator.hasCTBStarSystem() && !Beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBIsContact")) {
                ContactIntel.addPotentialContact(100, CjyToolClass.getCharaBeta().getPerson(), CjyToolClass.getCharaBeta().getPerson().getMarket(), null);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBIsContact",true);
            }
        } else if (action.equals("HireOfficerGachaAbort")) {
            // Refunds the part of the price left after the fee, then zeroes it so that a second
            // abort pays nothing more.
            if (Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaPlayerGachaPay")) {
                int price = Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPlayerGachaPay");
                AddRemoveCommodity.addCreditsGainText(price, dialog.getTextPanel());
                Global.getSector().getPlayerFleet().getCargo().getCredits().add(price);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPlayerGachaPay", 0);
            }
            if (Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaPlayerGachaData")) {
                officerHireData hireData = (officerHireData) Beta.getPerson().getMemoryWithoutUpdate()
                        .get("$CTBBetaPlayerGachaData");
                // abort removes the officer's id from the unique-officer record and unsets its
                // memory key. A unique officer rolled but declined becomes available again because
                // generateOfficerV2 registered it at roll time.
                hireData.abort();
            }
            // Selecting the abort option id lets the dialog plugin carry on as if the player had
            // clicked it.
            dialog.getPlugin().optionSelected("", "ctb_beta_officer_abort");
        } else if (action.equals("checkCanHire")) {
            // The limit is compared with non-mercenary officers only. The two flags are kept
            // mutually exclusive so rules can test either one.
            int max = Global.getSector().getPlayerFleet().getCommander().getStats().getOfficerNumber().getModifiedInt();
            if (Misc.getNumNonMercOfficers(Global.getSector().getPlayerFleet()) >= max) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CannotHireMore", true);
                Beta.getPerson().getMemoryWithoutUpdate().unset("$CanHireMore");
            } else {
                Beta.getPerson().getMemoryWithoutUpdate().unset("$CannotHireMore");
                Beta.getPerson().getMemoryWithoutUpdate().set("$CanHireMore", true);
            }
        } else if (action.equals("OfficerTimid")) {
            PersonalitiesSelect("Timid");
        } else if (action.equals("OfficerCautious")) {
            PersonalitiesSelect("Cautious");
        } else if (action.equals("OfficerSteady")) {
            PersonalitiesSelect("Steady");
        } else if (action.equals("OfficerAggressive")) {
            PersonalitiesSelect("Aggressive");
        } else if (action.equals("OfficerReckless")) {
            PersonalitiesSelect("Reckless");
        } else if (action.equals("OfficerLow")) {
            // The fixed-tier options set a level and a base price. OfficerPreview later multiplies
            // them, and the story cost stays 0 except for the top tiers outside the extra start.
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 1);
            if (isExtraStart) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 2000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
            } else {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 6000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
            }
        } else if (action.equals("OfficerMid")) {
            // Math.random() * 2.9 + 2 lies in [2, 4.9), so the cast gives a level of 2, 3 or 4.
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", (int) (Math.random() * 2.9 + 2));
            if (isExtraStart) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 4000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
            } else {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 8000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
            }
        } else if (action.equals("OfficerHigh")) {
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 5);
            if (isExtraStart) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 6000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 0);
            } else {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 10000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 1);
            }
        } else if (action.equals("OfficerExt")) {
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerLevel", 7);
            if (isExtraStart) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 10000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 2);
            } else {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBASIC_OFFICER_PRICE", 18000);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficerNeedStroy", 5);
            }
        } else if (action.equals("OfficerPreview")) {
            dialog.getVisualPanel().hideSecondPerson();
            // The personality was written to sector memory by PersonalitiesSelect through one of
            // the Officer<Personality> actions.
            String Personality = Global.getSector().getMemoryWithoutUpdate().getString("$CTBBetaOfficerPersonalities");
            PersonAPI officer;
            CTB_OfficerData officerData = getOfficerData(Personality);
            // When a CSV entry exists for the personality, the officer gets that entry's portrait,
            // name pools and two preferred skills. Otherwise a random female from the
            // ctb_name_picker faction is used with no preferred skills.
            if (officerData != null) {
                officer = officerData.creatPerson(Personality);
            } else {
                officer = Global.getSector().getFaction("ctb_name_picker").createRandomPerson(FullName.Gender.FEMALE);
                officer.setPersonality(Personality);
                officer.setFaction("ctb_trader");
            }
            text.addPara(textManager.GenerateRandomTexts("Bella_SA_02", false) + officer.getNameString());
            int level = Beta.getPerson().getMemoryWithoutUpdate()
                    .getInt("$CTBBetaOfficerLevel");
            int BASIC_OFFICER_PRICE = Beta.getPerson().getMemoryWithoutUpdate()
                    .getInt("$CTBBASIC_OFFICER_PRICE");
            int skil_level = 1;
            float EliteChance = 0.3f;
            // The base price is per level. A level-5 officer at base 10000 starts at 50000, and
            // each elite skill below adds half the base.
            int price = level * BASIC_OFFICER_PRICE;
            officer.getStats().setLevel(level);
            int eliteNum = 3;
            // One skill per level. Slots 0 and 1 are forced to the entry's preferred skills, with
            // elite chances of 0.3 + 0.5 = 0.8 and 0.3 + 0.25 = 0.55, while later slots draw from
            // skillPicker at 0.3.
            for (int i = 0; i < level; i++) {
                String skill = skillPicker.pick();
                float chanceadd = 0;
                if (i == 0 && officerData != null) {
                    skill = officerData.skill;
                    chanceadd = 0.5f;
                }
                if (i == 1 && officerData != null) {
                    skill = officerData.skill2;
                    chanceadd = 0.25f;
                }
                // A duplicate draw steps the counter back and retries, so the officer ends up with
                // exactly level distinct skills.
                if (officer.getStats().hasSkill(skill)) {
                    i--;
                    continue;
                }
                // At most three skills become elite. With level 5 and base 10000 the price can
                // reach 50000 + 3 × 5000 = 65000.
                if (Math.random() < EliteChance + chanceadd && eliteNum > 0) {
                    price += (int) (BASIC_OFFICER_PRICE * 0.5f);
                    skil_level = 2;
                    eliteNum--;
                }
                officer.getStats().setSkillLevel(skill, skil_level);
                skil_level = 1;
            }
            // The top tier raises this officer's caps through memory, to level 8 and 6 elite
            // skills.
            if (level == 7) {
                officer.getMemoryWithoutUpdate().set("$officerMaxLevel", 8);
                officer.getMemoryWithoutUpdate().set("$officerMaxEliteSkills", 6);
            }
            dialog.getTextPanel().addSkillPanel(officer, false);
            dialog.getVisualPanel().showSecondPerson(officer);
            // Price and officer are parked in person memory. OfficerPrice reads the price and
            // OfficerGet reads both, so those actions need this one to have run first.
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaOfficer", officer);
        } else if (action.equals("OfficerPrice")) {
            int price = Beta.getPerson().getMemoryWithoutUpdate()
                    .getInt("$CTBBetaPrice");
            if (Math.random() > 0.5) {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_04", false) + price
                        + textManager.GenerateRandomTexts("Bella_SA_05", false));
            } else {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_06", false) + price
                        + textManager.GenerateRandomTexts("Bella_SA_07", false));
            }
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
        } else if (action.equals("Abort")) {
            dialog.getVisualPanel().hideSecondPerson();
            dialog.getVisualPanel().hideThirdPerson();
        } else if (action.equals("OfficerGet")) {
            // The officer was stored by OfficerPreview and is removed from memory first, so it
            // cannot be collected twice.
            PersonAPI officer = (PersonAPI) Beta.getPerson().getMemoryWithoutUpdate()
                    .get("$CTBBetaOfficer");
            Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBBetaOfficer");
            // The previewed price goes to Beta.Pay, and faction reputation rises by 0.02.
            Beta.Pay(Beta.getPerson().getMemoryWithoutUpdate().getInt("$CTBBetaPrice"), text);
            CjyToolClass.adjRelToFaction(0.02f, "ctb_trader", text, CoreReputationPlugin.RepActions.CUSTOM);
            String personalityId = officer.getPersonalityAPI().getId();
            text.addPara(officer.getNameString() + textManager.GenerateRandomTexts("Bella_SA_08", false));
            String SpecialText;
            // Text choice: a portrait that matches a CSV entry gives that entry's text id for the
            // current start type, otherwise the generic line for the personality is used.
            if (isExtraStart) {
                SpecialText = getSpecialTextEX(officer);
                if (SpecialText != null) {
                    text.addPara(officer.getNameString() + ": " + textManager.GenerateRandomTexts(SpecialText, false));
                } else {
                    text.addPara(officer.getNameString() + ": " + getPersonalitiesTextExStart(personalityId));
                }
            } else {
                SpecialText = getSpecialText(officer);
                if (SpecialText != null) {
                    text.addPara(officer.getNameString() + ": " + textManager.GenerateRandomTexts(SpecialText, false));
                } else {
                    text.addPara(officer.getNameString() + ": " + getPersonalitiesText(personalityId));
                }
            }
            Global.getSector().getPlayerFleet().getFleetData().addOfficer(officer);
            if (CTBSystemGenerator.hasCTBStarSystem() && !Beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBIsContact")) {
                ContactIntel.addPotentialContact(100, CjyToolClass.getCharaBeta().getPerson(), CjyToolClass.getCharaBeta().getPerson().getMarket(), null);
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBIsContact",true);
            }
        } else if (action.equals("QBmission1")) {
            // Moves the fleet-destroyed flag from sector memory onto the person, where the
            // following rules look for it, and ends the event flag.
            if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBQBFleetDestroyed")) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBQBFleetDestroyed", true);
                Global.getSector().getMemoryWithoutUpdate().unset("$CTBQBFleetDestroyed");
            }
            Global.getSector().getMemoryWithoutUpdate().unset("$CTBQueenBeeEvent");
        } else if (action.equals("QBmissionremovefleet")) {
            // When a mission fleet is stored, a debris field and a wrecked derelict are placed at
            // one hidden spot in its star system before the fleet despawns. A null entry makes
            // this action do nothing.
            CampaignFleetAPI fleet = (CampaignFleetAPI) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBQBMissionFleet");
            if (fleet != null) {
                DebrisFieldTerrainPlugin.DebrisFieldParams dp = new DebrisFieldTerrainPlugin.DebrisFieldParams(
                        600f,
                        0.9f,
                        800f,
                        40f);
                dp.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;
                // A random radius from 120 to 1120 is passed to pickHiddenLocation. The result
                // carries either a fixed point or an orbit.
                BaseThemeGenerator.EntityLocation loc = BaseThemeGenerator.pickHiddenLocation(new Random(), fleet.getStarSystem(),
                        (float) (120 + Math.random() * 1000), null);
                SectorEntityToken debris = Misc.addDebrisField(fleet.getContainingLocation(), dp, new Random());

                DerelictShipEntityPlugin.DerelictShipData dparams = new DerelictShipEntityPlugin.DerelictShipData(
                        new ShipRecoverySpecial.PerShipData("ctb_queenbee2_Standard", ShipRecoverySpecial.ShipCondition.WRECKED),
                        true);
                SectorEntityToken ship = BaseThemeGenerator.addSalvageEntity(fleet.getStarSystem(),
                        "wreck", "neutral", dparams);
                ship.setDiscoverable(true);
                // Both entities share the picked spot: a fixed location when one was returned,
                // otherwise the orbit.
                if (loc.location != null) {
                    debris.getLocation().set(loc.location);
                    ship.getLocation().set(loc.location);
                } else {
                    debris.setOrbit(loc.orbit);
                    ship.setOrbit(loc.orbit);
                }
                fleet.despawn();
            }
        } else if (action.equals("unimportant")) {
            String r = params.get(1).getString(memoryMap);
            Misc.makeUnimportant(Beta.getPerson(), r);
        } else if (action.equals("timerSet")) {
            float t = params.get(1).getFloat(memoryMap);
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaTimer", t);
        } else if (action.equals("timerRun")) {
            // Each call subtracts one from the stored timer. Missing memory reads as 0, so an
            // unset timer becomes −1.
            float t = Beta.getPerson().getMemoryWithoutUpdate().getFloat("$CTBBetaTimer");
            t -= 1;
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaTimer", t);
        } else if (action.equals("QBEnd")) {
            Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBQueenBeeEvent");
            // The end time is stored in sector memory. The runner below polls it and, after 60
            // days (1 in dev mode), flags the next QB event on the person from
            // CjyToolClass.getCharaAlpha() and clears the timer in whenRemove.
            Global.getSector().getMemoryWithoutUpdate().set("$CTBBetaQBMissionTimer",
                    Global.getSector().getClock().getTimestamp());
            CTBObjRunner.getInstance().addRunner(new CTBObjRunner.CTBRunner() {
                @Override
                public void advance(float amount) {

                }

                @Override
                public void whenRemove() {
                    Global.getSector().getMemoryWithoutUpdate().unset("$CTBBetaQBMissionTimer");
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                            .set("$CTBQueenBeeEvent", true);
                    Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "QBMission");
                }

                // The check reads the clock on every poll rather than counting frames, so the wait
                // is measured in game days.
                @Override
                public boolean shouldRemove() {
                    float days = 60;
                    if (Global.getSettings().isDevMode()) {
                        days = 1;
                    }
                    return Global.getSector().getClock()
                            .getElapsedDaysSince(Global.getSector().getMemoryWithoutUpdate()
                                    .getLong("$CTBBetaQBMissionTimer")) > days;
                }

                @Override
                public String getId() {
                    return "BetaActionRunner";
                }
            });
        } else if (action.equals("EnableQBUpgrade")) {
            // The upgrade unlock grants the four factory hullmods the player lacks, spawns the
            // rebel base, and wakes its manager unless generation recorded a failure flag.
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBCanUpgradeQueenBee", true);
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            addQBHullmod(cargo, text);
            Misc.makeUnimportant(Beta.getPerson(), "QBMission");
            CTBModPlugin.genCTBRebelBase();
            if (Beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTBRebelDestroyed_Bug")) {
                text.addPara("错误，余烬-母亲空间站生成失败 找不到合适的星系 后续余烬任务将不会触发",
                        Misc.getNegativeHighlightColor());
                text.addPara("ERROR:，Gen ember \"mother\" failed",
                        Misc.getNegativeHighlightColor());
            } else {
                CTBRebelBaseManager.getInstance().awake();
            }
            ContactIntel.addPotentialContact(100, Beta.getPerson(), Beta.getPerson().getMarket(), text);
            // dev mode: hand out a damaged Queen Bee hull for testing
            if (Global.getSettings().isDevMode()) {
                FleetMemberAPI member = Global.getFactory().createFleetMember(
                        FleetMemberType.SHIP, "ctb_queenbee_d_Hull");
                member.getRepairTracker().setCrashMothballed(false);
                member.getRepairTracker().setMothballed(false);
                member.getRepairTracker().setCR(0.7f);
                member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());
                Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
                AddShip.addShipGainText(member, dialog.getTextPanel());
            }
        } else if (action.equals("QBUpgrade")) {
            // The ship was stored by checkQB and the price by checkQB or newQB. The member is
            // taken out of market storage here and comes back later through the delayed delivery
            // below.
            FleetMemberAPI mbr = (FleetMemberAPI) Beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaQBShip");
            Beta.getPerson().getMarket().getSubmarket("storage").getCargo()
                    .getMothballedShips().removeFleetMember(mbr);
            ShipVariantAPI variant = mbr.getVariant();
            // The variant is edited on a REFIT-sourced clone with a fresh hull variant id, so the
            // changes apply only to this member's own variant.
            if (variant.getSource() != VariantSource.REFIT) {
                variant = variant.clone();
                variant.setSource(VariantSource.REFIT);
                variant.setHullVariantId(Misc.genUID());
            }

            SubmarketAPI storage = Beta.getPerson().getMarket().getSubmarket("storage");
            // Non-built-in fighter wings go back to market storage as one item each before being
            // cleared, so they are kept when the hull changes.
            for (String wings : variant.getNonBuiltInWings()) {
                if (Global.getSettings().getFighterWingSpec(wings) != null) {
                    storage.getCargo().addFighters(wings, 1);
                }
            }
            variant.getWings().clear();
            variant.refreshBuiltInWings();
            // The hull spec is swapped to ctb_queenbee and two hullmods are removed from the
            // variant before it is reassigned to the member.
            variant.setHullSpecAPI(Global.getSettings().getHullSpec("ctb_queenbee"));
            variant.removeMod("CTBQueenBeeHullMod");
            variant.removeMod("civgrade");
            mbr.setVariant(variant, false, true);
            int days = 30;
            boolean newone = false;
            // Prices above 600000 only come from newQB (1020000 or 620000), so those deliveries
            // wait 90 days and print the new-ship line. The checkQB prices (550000 or 250000) wait
            // 30 days.
            if (Beta.getPerson().getMemoryWithoutUpdate()
                    .getFloat("$CTBBetaPrice") > 600000) {
                days = 90;
                newone = true;
            }
            if (Global.getSettings().isDevMode()) {
                days = 1;
            }
            CTBObjRunner.getInstance().putCommodityToStorageDelay(Beta.getPerson().getMarket(),
                    "FleetMember", mbr, 1, days);
            Beta.Pay(Beta.getPerson().getMemoryWithoutUpdate()
                    .getInt("$CTBBetaPrice"), text);

            CjyToolClass.adjRelToFaction(0.01f, "ctb_trader", text,
                    CoreReputationPlugin.RepActions.CUSTOM);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
            if (newone) {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_09", true));
            } else {
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_10", true));
            }
            // This flag is cleared by checkQB once no delivery runner is active.
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaUpgradingQB", true);
        } else if (action.equals("checkQB")) {
            boolean has = false;
            List<FleetMemberAPI> StorageShips = Beta.getPerson().getMarket().getSubmarket("storage").getCargo()
                    .getMothballedShips().getMembersListCopy();
            // The first stored ship whose hull id contains ctb_queenbee_d is saved for QBUpgrade.
            // Null members are skipped.
            for (FleetMemberAPI mbr : StorageShips) {
                if (mbr != null) {
                    if (mbr.getHullSpec().getHullId().contains("ctb_queenbee_d")) {
                        Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaQBShip", mbr);
                        has = true;
                        break;
                    }
                }
            }
            CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
            addQBHullmod(cargo, text);
            // While a delayed delivery runner is active, a new upgrade is refused. The hullmod
            // grant above still happens on every call.
            if (CTBObjRunner.getInstance().hasRunner("putShipsToStorageDelay")) {
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,
                        CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_11", true));
                FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
                return true;
            }
            Beta.getPerson().getMemoryWithoutUpdate().unset("$CTBBetaUpgradingQB");
            if (has) {
                float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
                // Upgrading a stored hull costs 550000, or 250000 on the extra start. Credits must
                // be strictly above the price, so an exact balance fires the cannot-afford rule.
                int price = 550000;
                if (isExtraStart) {
                    price = 250000;
                }
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_14", false) + price
                        + textManager.GenerateRandomTexts("Bella_SA_07", false));
                if (credits > price) {
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade");
                } else {
                    FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade2");
                }
                return true;
            } else {
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,
                        CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_12", true));
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_13", true));
                FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade3");
                return true;
            }
        } else if (action.equals("newQB")) {
            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP,
                    "ctb_queenbee2_Standard");
            FactionAPI faction = Global.getSector().getFaction("ctb_trader");
            if (faction != null) {
                String name = faction.pickRandomShipName();
                member.setShipName(name);
            }
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaQBShip", member);
            float credits = Global.getSector().getPlayerFleet().getCargo().getCredits().get();
            // A brand-new ship costs 1020000, or 620000 on the extra start. Those values are above
            // the 600000 threshold that QBUpgrade uses to pick the 90-day wait.
            int price = 1020000;
            if (isExtraStart) {
                price = 620000;
            }
            Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
            text.addPara(textManager.GenerateRandomTexts("Bella_SA_15", false) + price
                    + textManager.GenerateRandomTexts("Bella_SA_07", false));
            if (credits > price) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaPrice", price);
                FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade");
            } else {
                FireAll.fire(ruleId, dialog, memoryMap, "CTBQBUpgrade2");
            }
        } else if (action.equals("ALScholar")) {
            // no action
        } else if (action.equals("setPayment")) {
            // The payment value goes into the rebel base manager and appears highlighted in the
            // printed text.
            int payment = 800;
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaCanModifyShips", true);
            CTBRebelBaseManager.getInstance().payment = payment;
            Beta.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.DEFAULT);
            Beta.getController().Action_Speak(null, null, true);
            Beta.getController().Action_Speak(null, null, false);
            Beta.getController().Action_Speak(null, null, false);
            Beta.getController().Action_Blink(null, null, false);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.ANGRY,
                    CTBCharaPortraitsManager.CharaFelling.SMILE, false);
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaCallPlayerForRebelFirst", false);
            Global.getSector().getMemoryWithoutUpdate().unset("$CTBBetaCallPlayerForRebelFirst");
            Misc.makeUnimportant(Beta.getPerson(), "ctbGivePayment");
            text.addPara(textManager.GenerateRandomTexts("Bella_SA_16", false),
                    Misc.getHighlightColor(), new String[]{payment + ""});
        } else if (action.equals("lowRelGreeting")) { // 计算问候台词
            // Three numbers drive the choice: faction standing, personal standing, and hostile
            // points scaled by 0.1. The scaled hostility is subtracted from both standings before
            // they are compared.
            float factionRel = Beta.getPerson().getFaction().getRelToPlayer().getRel();
            float rel = Beta.getPerson().getRelToPlayer().getRel();
            float hostile = CTBGredaFleetManager.getHostilePoint() * 0.1f;
            boolean again = false;
            if (params.size() > 1 && "again".equals(params.get(1).getString(memoryMap))) {
                again = true;
            }
            // Only at a market owned by the person's faction are the finer cases checked. Anywhere
            // else the greeting is always ctbNoFixRelBeta4.
            if (dialog.getInteractionTarget().getMarket().getFaction() == Beta.getPerson().getFaction()) {
                // 在自己家里
                if ((rel - hostile) >= -0.2f) {
                    // 个人好感良好 只是Hostile状态
                    if (again || (rel - hostile) < 0.3f || factionRel >= -0.2) {
                        // This path is taken when the adjusted personal standing is at least −0.2
                        // and either the greeting is repeated, the adjusted standing is under 0.3,
                        // or faction standing is at least −0.2.
                        if (rel > 0.2f) {
                            FireBest.fire(ruleId, dialog, memoryMap, "ctbGoodRelBeta");
                        } else {
                            FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta");
                        }
                    } else {
                        // Reset path, for good personal standing with poor faction standing on the
                        // first greeting. Both deltas are sized to land their standings at −0.1.
                        // For example, with personal 0.5 and faction −0.5 and no hostility, the
                        // personal delta is −0.6 and the faction delta is +0.4.
                        Beta.addRel(-Beta.getPerson().getRelToPlayer().getRel() - 0.1f, dialog.getTextPanel(), false);
                        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
                        impact.limit = RepLevel.getLevelFor(1f);
                        // The limit built from level 1f lets the faction change take effect
                        // without a lower level stopping it.
                        impact.delta = -factionRel - 0.1f;
                        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(
                                CoreReputationPlugin.RepActions.CUSTOM, impact, null,
                                dialog.getTextPanel(), true), Beta.getPerson().getFaction().getId());
                        FireBest.fire(ruleId, dialog, memoryMap, "ctbFixRelBeta");
                    }
                } else if ((rel - hostile) > -0.4f) {
                    if (factionRel > -0.2) {
                        FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta2");
                    } else {
                        FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta3");
                    }
                } else {
                    // Worst case: very low adjusted faction standing. Variant 5 is only offered
                    // when no engagement fleet is out and either none has ever despawned or the
                    // last one despawned more than 30 days ago.
                    if ((factionRel - hostile) < -0.6) {
                        if (Beta.getPerson().getMemoryWithoutUpdate()
                                .getBoolean("$CTBBetaEngagementFleetSpawned")) {
                            FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta4");
                        } else {
                            if (Beta.getPerson().getMemoryWithoutUpdate()
                                    .contains("$CTBBetaEngagementFleetDespawnTimeStamp")) {
                                long timestamp = Beta.getPerson().getMemoryWithoutUpdate()
                                        .getLong("$CTBBetaEngagementFleetDespawnTimeStamp");
                                if (Global.getSector().getClock().getElapsedDaysSince(timestamp) > 30) {
                                    FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta5");
                                } else {
                                    FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta4");
                                }
                            } else {
                                FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta5");
                            }
                        }
                    } else {
                        if (factionRel > -0.2) {
                            FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta2");
                        } else {
                            FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta4");
                        }
                    }
                }
            } else {
                FireBest.fire(ruleId, dialog, memoryMap, "ctbNoFixRelBeta4");
            }
        } else if (action.equals("spawnEngageFleet")) {
            dialog.getVisualPanel().hideFirstPerson();
            // Fleet size scales with the player's fleet points, with a floor of 200. At 100 player
            // points the fleet gets 160 combat and 20 tanker points, and at 300 it gets 360 and
            // 45.
            float pt = Math.max(200, Global.getSector().getPlayerFleet().getFleetPoints() * 1.5f);
            FleetParamsV3 param = new FleetParamsV3(Beta.getPerson().getMarket(),
                    "patrolLarge", pt * 0.8f, 0, pt * 0.1f, 0, 0,
                    0, 1f);
            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);
            SectorEntityToken token = dialog.getInteractionTarget();
            token.getStarSystem().spawnFleet(token, 0f, 0f, fleet);
            // The fleet script pursues the player and registers the listener that clears the
            // spawned flag and stamps the despawn time that lowRelGreeting checks.
            fleet.addScript(new fleetScript(fleet, token));
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaEngagementFleetSpawned",true);
            CTBGredaFleetManager.addHostilePoint(-1, true);
            if (!Beta.getPerson().getFaction().getRelToPlayer()
                    .isHostile()) {
                // The faction is forced to hostile so the pursuing fleet can engage.
                Beta.getPerson().getFaction().getRelToPlayer().setLevel(RepLevel.HOSTILE);
            }
        } else if (action.equals("StopDelayAction")) {
            if (params.size() > 1) {
                String subAction = params.get(1).getString(memoryMap);
                Set<String> stopKey;
                // A missing key or a value that is not a Set is replaced with a fresh HashSet. The
                // same Set is read by the stop() checks of runners made in addDelayAction.
                if (!Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaStopDelayAction")
                        || !(Beta.getPerson().getMemoryWithoutUpdate().get("$CTBBetaStopDelayAction") instanceof Set)) {
                    stopKey = new HashSet<>();
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaStopDelayAction", stopKey);
                } else {
                    stopKey = (Set<String>) Beta.getPerson().getMemoryWithoutUpdate()
                            .get("$CTBBetaStopDelayAction");
                }
                if (!subAction.isEmpty()) {
                    stopKey.add(subAction);
                    // The key is kept in the set only until this runner's delay of 0.1 has been
                    // used up by advance, then whenRemove drops it. Runners still pending after
                    // that see an empty key again.
                    CTBObjRunner.getInstance().addRunner(new CTBObjRunner.CTBRunner() {
                        float delay = 0.1f;
                        @Override
                        public void advance(float amount) {
                            delay -= amount;
                        }

                        @Override
                        public void whenRemove() {
                            stopKey.remove(subAction);
                        }

                        @Override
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
        } else if (action.equals("addDelayAction")) {
            // Each sub-action schedules dialog beats through CTBObjRunner. Every beat polls
            // stopKey through stop(), so a StopDelayAction with the same key can cut the sequence
            // short.
            if (params.size() > 1) {
                String subAction = params.get(1).getString(memoryMap);
                Set<String> stopKey;
                if (Beta.getPerson().getMemoryWithoutUpdate().contains("$CTBBetaStopDelayAction")) {
                    stopKey = (Set<String>) Beta.getPerson().getMemoryWithoutUpdate()
                            .get("$CTBBetaStopDelayAction");
                } else {
                    stopKey = new HashSet<>();
                    Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaStopDelayAction", stopKey);
                }
                TextPanelAPI actionText = dialog.getTextPanel();
                // QBFirst disables the finish option, then schedules beats at 3, 7 and 11. Only
                // the last beat turns the option back on.
                if ("QBFirst".equals(subAction)) {
                    Beta.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);
                    dialog.getOptionPanel().setEnabled("ctb_qbfirst_finish", false);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, null, true);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, null, false);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,
                            CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_17", true));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_18", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    // When the skip key is present, stop() prints this beat's line
                                    // at once and reports true, so skipped text still appears.
                                    if (stopKey.contains("QBFirst")) {
                                        actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_18", true));
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 7,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_19", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    if (stopKey.contains("QBFirst")) {
                                        actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_19", true));
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 11,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_20", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    dialog.getOptionPanel().setEnabled("ctb_qbfirst_finish", true);
                                }

                                @Override
                                public boolean stop() {
                                    if (stopKey.contains("QBFirst")) {
                                        actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_20", true));
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                } else if ("QBFirstEx".equals(subAction)) {
                    Beta.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);
                    dialog.getOptionPanel().setEnabled("ctb_qbfirst_finish", false);
                    Beta.getController().Action_Speak(null, null, true);
                    Beta.getController().Action_Speak(null, null, false);
                    Beta.getController().Action_Speak(null, null, false);
                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_21", true));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_20", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    dialog.getOptionPanel().setEnabled("ctb_qbfirst_finish", true);
                                }

                                @Override
                                public boolean stop() {
                                    // This beat checks the QBFirst key too, not QBFirstEx, so one
                                    // skip key serves both sequences.
                                    if (stopKey.contains("QBFirst")) {
                                        actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_20", true));
                                        return true;
                                    }
                                    return false;
                                }
                            }));
                } else if ("ChatBeforeSpawnFleet".equals(subAction)) {
                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_22", true));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_23", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    // Beats at 2, 6, 11, 15 and 18 all stop on the
                                    // ChatBeforeSpawnFleet key without printing anything.
                                    return stopKey.contains("ChatBeforeSpawnFleet");
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 6,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_24", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    return stopKey.contains("ChatBeforeSpawnFleet");
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 11,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_25", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    return stopKey.contains("ChatBeforeSpawnFleet");
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 15,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_26", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    return stopKey.contains("ChatBeforeSpawnFleet");
                                }
                            }));
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 18,
                            new CTBBarShopEvent.dealyAction() {
                                @Override
                                public void doAction(InteractionDialogAPI dialog) {
                                    actionText.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_27", true));
                                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                                    Beta.getController().Action_Blink(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, false);
                                }

                                @Override
                                public boolean stop() {
                                    return stopKey.contains("ChatBeforeSpawnFleet");
                                }
                            }));
                } else if (subAction.contains("CTBMotherFind")) {
                    String key = subAction;
                    float delay = params.get(2).getFloat(memoryMap);
                    // The third parameter is the delay. A negative value only enables the option,
                    // and otherwise the option stays disabled until the sub-action name itself is
                    // fired as a FireBest trigger after the delay.
                    if (delay < 0) {
                        dialog.getOptionPanel().setEnabled("ctb_beta_mother_find_ops", true);
                    } else {
                        dialog.getOptionPanel().setEnabled("ctb_beta_mother_find_ops", false);
                        CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(
                                dialog, delay, new CTBBarShopEvent.dealyAction() {
                            @Override
                            public void doAction(InteractionDialogAPI dialog) {
                                FireBest.fire(ruleId, dialog, memoryMap, key);
                            }
                            @Override
                            public boolean stop() {
                                // 管他呢先跑了再说
                                return false;
                            }
                        }));
                    }
                } else if ("FireBest".equals(subAction)) {
                    // Generic timed trigger: parameter 2 is the rule trigger and parameter 3 the
                    // delay. stop() always reports false, so the trigger fires unless the dialog
                    // is gone.
                    String key = params.get(2).getString(memoryMap);
                    float delay = params.get(3).getFloat(memoryMap);
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(
                            dialog, delay, new CTBBarShopEvent.dealyAction() {
                        @Override
                        public void doAction(InteractionDialogAPI dialog) {
                            FireBest.fire(ruleId, dialog, memoryMap, key);
                        }
                        @Override
                        public boolean stop() {
                            // 管他呢先跑了再说
                            return false;
                        }
                    }));
                } else if ("FireAll".equals(subAction)) {
                    String key = params.get(2).getString(memoryMap);
                    float delay = params.get(3).getFloat(memoryMap);
                    CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(
                            dialog, delay, new CTBBarShopEvent.dealyAction() {
                        @Override
                        public void doAction(InteractionDialogAPI dialog) {
                            FireAll.fire(ruleId, dialog, memoryMap, key);
                        }
                        @Override
                        public boolean stop() {
                            // 管他呢先跑了再说
                            return false;
                        }
                    }));
                }
            }
        } else if (action.equals("addNewCoreShip")) {
            // The three hulls are made known and given priority for the ctb_trader faction, plus
            // two more when useOldEnergyCoreShip is set. A person flag then records that ship
            // modification has been unlocked.
            FactionAPI faction = Global.getSector().getFaction("ctb_trader");
            faction.addKnownShip("ctb_aecaps", true);
            faction.addKnownShip("ctb_gaecof2", true);
            faction.addKnownShip("ctb_bexhed2", true);
            faction.addPriorityShip("ctb_aecaps");
            faction.addPriorityShip("ctb_gaecof2");
            faction.addPriorityShip("ctb_bexhed2");
            if (CTBModPlugin.useOldEnergyCoreShip) {
                faction.addKnownShip("ctb_gaecof2_old", true);
                faction.addKnownShip("ctb_bexhed2_old", true);
                faction.addPriorityShip("ctb_gaecof2_old");
                faction.addPriorityShip("ctb_bexhed2_old");
            }
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBetaCanModifyShips2", true);

        } else if (action.equals("upgradeEnergyCore")) {
            // The conversion shares the delivery runner with the other ship orders and is refused
            // while one is pending.
            boolean canUpgrade = !CTBObjRunner.getInstance().hasRunner("putShipsToStorageDelay");
            if (canUpgrade) {
                CTBCharaPortraitsManager.CharaFelling fell = Beta.getController().getFelling();
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Beta.getController().Action_Pause(1.5f);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_28", true));
                int cols = 8;
                List<FleetMemberAPI> pool = new ArrayList<>();
                // Members captained by AI cores are skipped, and only hulls listed in
                // ENERGY_CORE_SHIP_UPGRADE_MAP qualify. The pool is capped at 20.
                for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                    if (member.getCaptain().isAICore()) continue;
                    String hullId = CjyToolClass.getTrueHullId(member);
                    if (!ENERGY_CORE_SHIP_UPGRADE_MAP.containsKey(hullId)) continue;
                    pool.add(member);
                    if (pool.size() >= 20) break;
                }

                if (pool.isEmpty()) {
                    Beta.getController().Action_Speak(null, fell, false);
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_29", true));
                    return true;
                }
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_30", true));
                // The icon size is worked out from 8 columns, before the column count is narrowed
                // below, so icons keep one size whatever the pool holds.
                int iconSize = (int) (Global.getSettings().getScreenWidth() * 0.6f / cols);

                int size = pool.size();
                // Fewer than 8 ships use that many columns, but never fewer than 4. Rows are the
                // ceiling of size / 8: 3 ships give 4 × 1, 13 give 8 × 2 and 20 give 8 × 3.
                if (cols > size) {
                    cols = Math.max(4, size);
                }
                float rowsExact = size / 8f;
                int row = (int) rowsExact;
                if (rowsExact > row) row = row + 1;
                dialog.showFleetMemberPickerDialog(textManager.GenerateRandomTexts("Bella_SA_31", false),
                        textManager.GenerateRandomTexts("Common_String_Confirm", false), textManager.GenerateRandomTexts("Common_String_Cancel", false),
                        row, cols, iconSize, true, true, pool,
                        new FleetMemberPickerListener() {
                            @Override
                            public void pickedFleetMembers(List<FleetMemberAPI> members) {
                                // Days add up across the picked members, and each one is delivered
                                // after the running total. Picking a cruiser then a frigate gives
                                // deliveries at 45 and 60 days, and the final message shows 60.
                                int days = 0;
                                FleetDataAPI fleetData = Global.getSector().getPlayerFleet().getFleetData();
                                for (FleetMemberAPI member : members) {
                                    String hullId = CjyToolClass.getTrueHullId(member);
                                    // An unlisted hull only prints an error, and processing of
                                    // that member continues.
                                    if (!ENERGY_CORE_SHIP_UPGRADE_MAP.containsKey(hullId)) {
                                        dialog.getTextPanel().addPara("错误！ 不支持的舰船id： " + hullId);
                                        dialog.getTextPanel().addPara("ERROR: no support hull id: " + hullId);
                                    }
                                    // Base days per size: capital 60, cruiser 45, destroyer 30 and
                                    // frigate 15. Dev mode adds 1 per ship instead.
                                    switch (member.getHullSpec().getHullSize()) {
                                        case CAPITAL_SHIP:
                                            if (Global.getSettings().isDevMode()) {
                                                days++;
                                            } else {
                                                days += 60;
                                            }
                                            break;
                                        case CRUISER:
                                            if (Global.getSettings().isDevMode()) {
                                                days++;
                                            } else {
                                                days += 45;
                                            }
                                            break;
                                        case DESTROYER:
                                            if (Global.getSettings().isDevMode()) {
                                                days++;
                                            } else {
                                                days += 30;
                                            }
                                            break;
                                        case FRIGATE:
                                            if (Global.getSettings().isDevMode()) {
                                                days++;
                                            } else {
                                                days += 15;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (Global.getSettings().isDevMode()) {
                                        dialog.getTextPanel().addPara("转化舰船： " + hullId + " Days:" + days);
                                    }
                                    // The old member leaves the fleet right away. A new member of
                                    // the mapped variant, with the old ship name, is built and
                                    // sent to market storage later.
                                    fleetData.removeFleetMember(member);
                                    FleetMemberAPI newMember = Global.getFactory().createFleetMember(FleetMemberType.SHIP,
                                            ENERGY_CORE_SHIP_UPGRADE_MAP.get(hullId));
                                    newMember.setShipName(member.getShipName());
                                    ShipVariantAPI variant = newMember.getVariant();
                                    // Same REFIT clone as in QBUpgrade, so the permanent mods
                                    // added below belong to this member only.
                                    if (variant.getSource() != VariantSource.REFIT) {
                                        variant = variant.clone();
                                        variant.setSource(VariantSource.REFIT);
                                        variant.setHullVariantId(Misc.genUID());
                                    }
                                    // 保留S插件
                                    for (String smod : member.getVariant().getSMods()) {
                                        variant.removeMod(smod);
                                        variant.removePermaMod(smod);
                                        variant.addPermaMod(smod, true);
                                    }
                                    for (String smod : member.getVariant().getSModdedBuiltIns()) {
                                        variant.removeMod(smod);
                                        variant.removePermaMod(smod);
                                        variant.addPermaMod(smod, true);
                                    }
                                    // 转移AI芯 + 舰船
                                    if (member.getCaptain() != null &&
                                            !member.getCaptain().isDefault() &&
                                            member.getCaptain().isAICore()) {
                                        // Only a non-default AI-core captain moves to the new
                                        // member. Human officers stay out of this copy.
                                        newMember.setCaptain(member.getCaptain());
                                    }
                                    newMember.setVariant(variant, false, true);
                                    // Delivery is queued with the days total at this point in the
                                    // loop, so later members wait longer.
                                    CTBObjRunner.getInstance().putCommodityToStorageDelay(Beta.getPerson().getMarket(),
                                            "FleetMember", newMember, 1, days);
                                }
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_32", true),
                                        Misc.getTextColor(), new String[]{days + ""});
                            }

                            @Override
                            public void cancelledFleetMemberPicking() {
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                                dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Bella_SA_33", true));
                            }
                        });

                return true;
            } else {
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_34", true));
            }

        } else if (action.equals("checkPlayerHasRebelData")) {
            // The data can only be sold while the mother station exists and some finding progress
            // has been made. Returned as a rule condition.
            if (CTBMotherStationIntel.isStationStillAlive() && CTBRebelBaseManager.getFindMother() > 0) {
                // Once buying is fully open, any of the four data item ids counts. Before that,
                // only the first id does.
                if (Beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_CanBuyDamagedData")) {
                    float num = 0;
                    SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    num += cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
                    special = new SpecialItemData("ctb_damaged_rebel_data2", null);
                    num += cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
                    special = new SpecialItemData("ctb_damaged_rebel_data3", null);
                    num += cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
                    special = new SpecialItemData("ctb_damaged_rebel_data4", null);
                    num += cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
                    return num > 0;
                } else {
                    SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
                    CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
                    return (cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special) > 0);
                }
            }
            return false;
        } else if (action.equals("firstContactBuyData")) {
            text.addImage(Global.getSettings().getSpecialItemSpec("ctb_damaged_rebel_data").getIconName());
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTB_BuyDamagedDataContacted", true);
            CTBCharaPortraitsManager.CharaFelling fell = Beta.getController().getFelling();
            Beta.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SAD, null, true, "_speak0", 1);
            Beta.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SAD, null, false, "_speak1", 5);
            Beta.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SAD, null, true, "_speak0", 1);
            Beta.getController().Action_HoldOneFrame(CTBCharaPortraitsManager.CharaFelling.SAD, null, true, "", 2);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, null, false);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, null, false);
            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD, fell, false);
            Beta.getController().Action_Speak(fell, fell, false);
            Beta.getController().Action_Speak(fell, fell, false);
        } else if (action.equals("sellData")) {
            // A temporary cargo mirrors the player's stock of the four data items. It is the
            // source for the picker, and picked stacks are removed from the player's own cargo.
            CargoAPI TraderCargo = Global.getFactory().createCargo(true);
            CargoAPI playerCargo = Global.getSector().getPlayerFleet().getCargo();
            SpecialItemData special = new SpecialItemData("ctb_damaged_rebel_data", null);
            float num = playerCargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
            if (num > 0) {
                TraderCargo.addSpecial(special, num);
            }
            special = new SpecialItemData("ctb_damaged_rebel_data2", null);
            num = playerCargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
            if (num > 0) {
                TraderCargo.addSpecial(special, num);
            }
            special = new SpecialItemData("ctb_damaged_rebel_data3", null);
            num = playerCargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
            if (num > 0) {
                TraderCargo.addSpecial(special, num);
            }
            special = new SpecialItemData("ctb_damaged_rebel_data4", null);
            num = playerCargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, special);
            if (num > 0) {
                TraderCargo.addSpecial(special, num);
            }
            TextPanelAPI actionText = dialog.getTextPanel();
            dialog.showCargoPickerDialog("", textManager.GenerateRandomTexts("Common_String_Confirm", false), textManager.GenerateRandomTexts("Common_String_Cancel", false), true, 200, TraderCargo, new CargoPickerListener() {
                @Override
                public void pickedCargo(CargoAPI cargo) {
                    // Removal happens once per picked stack, with the stack's own type, data and
                    // size.
                    float num = 0;
                    List<CargoStackAPI> stacks = cargo.getStacksCopy();
                    for (CargoStackAPI stack : stacks) {
                        if (stack == null) continue;
                        num += stack.getSize();
                        playerCargo.removeItems(stack.getType(), stack.getData(), stack.getSize());
                    }
                    int reward = 0;
                    // Credits are 100 per item. Each item also rolls an independent
                    // MotherStationFind percent chance for a finding point, and only while the
                    // mother location is unknown.
                    float reward2 = num * 100f;
                    // With 3 items and MotherStationFind at 40, the player gets 300 credits and 0
                    // to 3 points, each with a 40% chance.
                    while (num > 0) {
                        num--;
                        if (!Beta.getPerson().getMemoryWithoutUpdate()
                                .getBoolean("$CTB_KnowMotherLocation") && Misc.random.nextInt(100) < CTBModPlugin.MotherStationFind) {
                            reward++;
                        }
                    }
                    if (reward2 > 0) {
                        playerCargo.getCredits().add((int) reward2);
                        AddRemoveCommodity.addCreditsGainText((int) reward2, actionText);
                        if (!Beta.getPerson().getMemoryWithoutUpdate()
                                .getBoolean("$CTB_KnowMotherLocation")) {
                            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Bella_SA_35", false));
                            Beta.getController().Action_Speak(null, null, true);
                            Beta.getController().Action_Speak(null, null, true);
                            Beta.getController().Action_Speak(null, null, true);
                            Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY, null, true);
                            Beta.getController().Action_Speak(null, null, true);
                        }
                    }
                    // Points add to any unpaid reward kept on the CjyToolClass.getCharaAlpha()
                    // person, and the timestamp restarts, so each sale pushes back the 20-day wait
                    // in hasReward.
                    if (CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                            .contains("$CTB_DataReward")) {
                        reward += CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                                .getInt("$CTB_DataReward");
                    }
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                            .set("$CTB_DataReward", reward);
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                            .set("$CTB_DataRewardTimestamp", Global.getSector().getClock().getTimestamp());
                    FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
                }

                @Override
                public void cancelledCargoSelection() {
                    FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
                }

                @Override
                public void recreateTextPanel(TooltipMakerAPI panel, CargoAPI cargo,
                                              CargoStackAPI pickedUp, boolean pickedUpFromSource,
                                              CargoAPI combined) {
                    // The live total sums every stack in the combined cargo and shows 100 credits
                    // per item.
                    int total = 0;
                    for (CargoStackAPI stack : combined.getStacksCopy()) {
                        total += (int) stack.getSize();
                    }
                    Color color = Misc.getHighlightColor();
                    panel.addPara(textManager.GenerateRandomTexts("Alrina_SA_32", false) + total * 100, color, 10f);
                }
            });
        } else if (action.equals("hasReward")) {
            if (CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                    .contains("$CTB_DataReward")
                    && CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                    .contains("$CTB_DataRewardTimestamp")) {
                long timestamp = CjyToolClass.getCharaAlpha()
                        .getPerson().getMemoryWithoutUpdate()
                        .getLong("$CTB_DataRewardTimestamp");
                // A stored reward becomes collectable 20 days after the last sale, or at once in
                // dev mode, as long as it is above zero.
                if (Global.getSector().getClock().getElapsedDaysSince(timestamp) > 20
                        || Global.getSettings().isDevMode()) {
                    int pay = CjyToolClass.getCharaAlpha()
                            .getPerson().getMemoryWithoutUpdate()
                            .getInt("$CTB_DataReward");
                    return pay > 0;
                }
            }
            return false;
        } else if (action.equals("getReward")) {
            // Progress above 100 (above 1 in dev mode) reveals the mother station once, sets the
            // knowledge flags on both persons and fires CTBMotherFind. Otherwise the stored reward
            // is paid out.
            float point = CTBRebelBaseManager.getFindMother();
            if ((point > 100 || Global.getSettings().isDevMode() && point > 1)
                    && !Beta.getPerson().getMemoryWithoutUpdate()
                    .getBoolean("$CTB_KnowMotherLocation")) {
                Beta.getPerson().getMemoryWithoutUpdate()
                        .set("$CTB_KnowMotherLocation", true);
                CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                        .set("$CTB_KnowMotherLocation", true);
                CTBMotherStationIntel intel = (CTBMotherStationIntel) Global.getSector().getMemoryWithoutUpdate().get("$CTBMotherIntel");
                intel.knowMother(3E6f);
                intel.makeKnown(text);
                CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate()
                        .set("$CTB_KnowEmberBP", true);
                FireBest.fire(ruleId, dialog, memoryMap, "CTBMotherFind");
            } else {
                // The extra line and animation play only when the action gets no second parameter.
                if (params.size() == 1) {
                    text.addPara(textManager.GenerateRandomTexts("Bella_SA_36", true));
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                    Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.HAPPY,
                            CTBCharaPortraitsManager.CharaFelling.SMILE, false);
                }
                // Each reward point pays 2000 credits, adds one finding point and 0.01 personal
                // standing. A reward of 3 gives 6000 credits, +3 points and +0.03.
                int pay = CjyToolClass.getCharaAlpha()
                        .getPerson().getMemoryWithoutUpdate()
                        .getInt("$CTB_DataReward");
                Global.getSector().getPlayerFleet().getCargo().getCredits().add(pay * 2000);
                AddRemoveCommodity.addCreditsGainText(pay * 2000, text);
                CjyToolClass.getCharaAlpha()
                        .getPerson().getMemoryWithoutUpdate()
                        .unset("$CTB_DataReward");
                CTBRebelBaseManager.addFindMotherPoint(pay);
                if (Global.getSettings().isDevMode()) {
                    text.addPara("DEV:\"Mother\" finding:" + point);
                }
                Beta.addRel(0.01f * pay, text, true);
                FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
            }
        } else if (action.equals("buyEmber")) {
            // Same delivery lock as the other ship orders.
            if (CTBObjRunner.getInstance().hasRunner("putShipsToStorageDelay")) {
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SAD,
                        CTBCharaPortraitsManager.CharaFelling.SMILE, true);
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_11", true));
                FireAll.fire(ruleId, dialog, memoryMap, "PopulateOptions");
            } else {
                FireAll.fire(ruleId, dialog, memoryMap, "CTBBuyEmberShip");
            }
        } else if (action.equals("showEmberInfo")) {
            // First visit: the ship preview is shown and the buy options are removed, then put
            // back by timed beats at 8, 10 and 11.5. Later visits print the price at once.
            if (!Beta.getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_BetaFirstBuyMother")) {
                Beta.getPerson().getMemoryWithoutUpdate().set("$CTB_BetaFirstBuyMother", true);
                dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Alrina_SA_35", false));
                dialog.getVisualPanel().showFleetMemberInfo(Global.getFactory()
                        .createFleetMember(FleetMemberType.SHIP, "ctb_ember_Standard"));
                text.addPara(textManager.GenerateRandomTexts("Bella_SA_37", true));
                dialog.getOptionPanel().removeOption("ctb_beta_buyEmber_ops2");
                dialog.getOptionPanel().removeOption("ctb_beta_buyEmber_ops3");
                TextPanelAPI actionText = dialog.getTextPanel();
                CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 8,
                        new CTBBarShopEvent.dealyAction() {
                            @Override
                            public void doAction(InteractionDialogAPI dialog) {
                                dialog.getVisualPanel().showPersonInfo(Beta.getPerson());
                                actionText.addPara(textManager.GenerateRandomTexts("Bella_SA_38", true));
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                            }

                            @Override
                            public boolean stop() {
                                return false;
                            }
                        }));
                CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(
                        dialog, 10, new CTBBarShopEvent.dealyAction() {
                    @Override
                    public void doAction(InteractionDialogAPI dialog) {
                        actionText.addPara(textManager.GenerateRandomTexts("Bella_SA_39", false));
                    }

                    @Override
                    public boolean stop() {
                        return false;
                    }
                }));
                CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(
                        dialog, 11.5f, new CTBBarShopEvent.dealyAction() {
                    @Override
                    public void doAction(InteractionDialogAPI dialog) {
                        actionText.addPara(String.format(textManager.GenerateRandomTexts("Bella_SA_40", true),
                                1800000 + ""));
                        Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                        Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                        Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                        dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Alrina_SA_39",
                                false), "ctb_beta_buyEmber_ops2");
                        dialog.getOptionPanel().addOption(
                                textManager.GenerateRandomTexts("Common_String_Cancel", false),
                                "ctb_beta_buyEmber_ops3");
                        // Below 1800000 credits the buy option is removed and the cancel option is
                        // relabelled.
                        if (Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 1800000) {
                            dialog.getOptionPanel().removeOption("ctb_beta_buyEmber_ops2");
                            dialog.getOptionPanel().setOptionText(textManager.GenerateRandomTexts("Alrina_SA_40", true),
                                    "ctb_beta_buyEmber_ops3");
                        }
                    }

                    @Override
                    public boolean stop() {
                        return false;
                    }
                }));
            } else {
                dialog.getTextPanel().addPara(String.format(textManager.GenerateRandomTexts("Bella_SA_41", true),
                        1800000 + ""));
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, true);
                Beta.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
                if (Global.getSector().getPlayerFleet().getCargo().getCredits().get() < 1800000) {
                    dialog.getOptionPanel().removeOption("ctb_beta_buyEmber_ops2");
                    dialog.getOptionPanel().setOptionText(textManager.GenerateRandomTexts("Alrina_SA_40", true),
                            "ctb_beta_buyEmber_ops3");
                }
            }
        } else if (action.equals("buyEmberConfirm")) {
            // Price 1800000, delivered to market storage after 120 days (1 in dev mode).
            float days = 120;
            if (Global.getSettings().isDevMode()) {
                days = 1;
            }
            Global.getSector().getPlayerFleet().getCargo().getCredits().subtract(1800000);
            AddRemoveCommodity.addCreditsLossText(1800000, dialog.getTextPanel());
            FleetMemberAPI mbr = Global.getFactory()
                    .createFleetMember(FleetMemberType.SHIP, "ctb_ember_Standard");
            FactionAPI faction = Global.getSector().getFaction("ctb_trader");
            if (faction != null) {
                String name = faction.pickRandomShipName();
                mbr.setShipName(name);
            }
            CTBObjRunner.getInstance().putCommodityToStorageDelay(Beta.getPerson().getMarket(),
                    "FleetMember", mbr, 1, days);
            Beta.addRel(0.02f, dialog.getTextPanel(), true);
            Beta.getPerson().getMemoryWithoutUpdate().set("$CTBBuySuperShipComplete", true);
        }
        return true;
    }

    /**
     * Listens to one fleet and compares by identity, so despawn reports for any other fleet leave
     * the person's memory alone.
     */
    private static class fleetListener implements FleetEventListener {
        final CampaignFleetAPI fleet;

        public fleetListener(CampaignFleetAPI fleet) {
            this.fleet = fleet;
        }

        @Override
        public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
            // Clearing the spawned flag and stamping the time feed the 30-day check in
            // lowRelGreeting's worst-case branch.
            if (this.fleet == fleet) {
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate()
                        .unset("$CTBBetaEngagementFleetSpawned");
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate()
                        .set("$CTBBetaEngagementFleetDespawnTimeStamp", Global.getSector().getClock().getTimestamp());

            }
        }

        @Override
        public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        }
    }

    /**
     * Per-frame controller for the engagement fleet. It hunts the player while they share a star
     * system, heads home when losses are heavy, and despawns when the chase is over.
     */
    private static class fleetScript implements EveryFrameScript {
        final CampaignFleetAPI fleet;
        final int count;
        final SectorEntityToken source;

        public fleetScript(CampaignFleetAPI fleet, SectorEntityToken source) {
            this.fleet = fleet;
            // The starting ship count is the reference for the retreat threshold.
            count = fleet.getFleetSizeCount();
            this.source = source;
            fleet.removeAbility("go_dark");
            // These memory flags set the fleet's aggression and pursuit flags and record its
            // source entity.
            fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
            fleet.getMemoryWithoutUpdate().set("$sawPlayerTransponderOn", true);
            fleet.getMemoryWithoutUpdate().set("$isPatrol", true);
            fleet.getMemoryWithoutUpdate().set("$cfai_longPursuit", true);
            fleet.getMemoryWithoutUpdate().set("$cfai_holdVsStronger", true);
            fleet.getMemoryWithoutUpdate().set("$cfai_ignoreOtherFleets", true);
            fleet.getMemoryWithoutUpdate().set("$cfai_makeHostile", true);
            fleet.getMemoryWithoutUpdate().set("$sourceId", source.getId());
            fleet.addEventListener(new fleetListener(fleet));
            fleet.addAbility("emergency_burn");
            fleet.getAbility("emergency_burn").activate();
            // Three intercepts on the player are queued ahead of the return-and-despawn order.
            // advance later replaces assignments as needed.
            fleet.addAssignment(FleetAssignment.INTERCEPT, Global.getSector().getPlayerFleet(), Float.MAX_VALUE);
            fleet.addAssignment(FleetAssignment.INTERCEPT, Global.getSector().getPlayerFleet(), Float.MAX_VALUE);
            fleet.addAssignment(FleetAssignment.INTERCEPT, Global.getSector().getPlayerFleet(), Float.MAX_VALUE);
            fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source, Float.MAX_VALUE);
        }

        boolean done = false;

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }

        @Override
        public void advance(float amount) {
            if (done) return;
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            if (player != null && !player.isInHyperspace() && player.getStarSystem() == fleet.getStarSystem()) {
                boolean resetTarget = false;
                // Retreat starts when fewer than 40% of the starting ships remain. A fleet of 20
                // turns back below 8.
                boolean RTB = fleet.getFleetSizeCount() < count * 0.4f;
                if (fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().isExpired()) {
                    if (!RTB) {
                        fleet.clearAssignments();
                        fleet.addAssignment(FleetAssignment.INTERCEPT, player, Float.MAX_VALUE);
                    } else {
                        fleet.clearAssignments();
                        fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source, Float.MAX_VALUE);
                    }
                } else {
                    FleetAssignment ass = fleet.getCurrentAssignment().getAssignment();
                    if (!RTB) {
                        if (ass != FleetAssignment.INTERCEPT) {
                            fleet.clearAssignments();
                            fleet.addAssignment(FleetAssignment.INTERCEPT, player, Float.MAX_VALUE);
                        }
                    } else {
                        if (ass != FleetAssignment.GO_TO_LOCATION_AND_DESPAWN) {
                            fleet.clearAssignments();
                            fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source, Float.MAX_VALUE);
                        }
                    }
                }
                if (RTB && fleet.getFleetSizeCount() > count * 0.4f) {
                    RTB = false;
                }
            } else {
                // With the player elsewhere or in hyperspace, the fleet despawns when it has no
                // assignment or has been returning for over 10 days. Any other assignment is
                // replaced with the return order.
                if (fleet.getCurrentAssignment() == null ||
                        (fleet.getCurrentAssignment().getAssignment() ==
                                FleetAssignment.GO_TO_LOCATION_AND_DESPAWN &&
                                fleet.getCurrentAssignment().getElapsedDays() > 10f)) {
                    fleet.despawn();
                } else if (fleet.getCurrentAssignment().getAssignment() !=
                        FleetAssignment.GO_TO_LOCATION_AND_DESPAWN) {
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source, Float.MAX_VALUE);
                }
            }
        }
    }

    /**
     * Maps a hull id, as returned by CjyToolClass.getTrueHullId, to the variant id built for the
     * converted ship. Membership decides which fleet members upgradeEnergyCore offers.
     */
    public static final Map<String, String> ENERGY_CORE_SHIP_UPGRADE_MAP = new HashMap<>();

    static {
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof_auto", "ctb_gaecof_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof_auto_e", "ctb_gaecof_Release");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof_auto_old", "ctb_gaecof_old_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof_auto_old_e", "ctb_gaecof_old_Release");

        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed_auto", "ctb_bexhed_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed_auto_e", "ctb_bexhed_Release");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed_auto_old", "ctb_bexhed_old_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed_auto_old_e", "ctb_bexhed_old_Release");

        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_aecaps_auto", "ctb_aecaps_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_aecaps_auto_e", "ctb_aecaps_Release");

        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof2_auto", "ctb_gaecof2_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof2_auto_e", "ctb_gaecof2_Release");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof2_auto_old", "ctb_gaecof2_old_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_gaecof2_auto_old_e", "ctb_gaecof2_oldRelease");

        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed2_auto", "ctb_bexhed2_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed2_auto_e", "ctb_bexhed2_Release");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed2_auto_old", "ctb_bexhed2_old_Standard");
        ENERGY_CORE_SHIP_UPGRADE_MAP.put("ctb_bexhed2_auto_old_e", "ctb_bexhed2_old_Release");
    }


    //This method sets one of the five personalities as a memory flag
    //OfficerPreview reads it back to pick the personality of the officer the player can buy
    void PersonalitiesSelect(String personality) {
        // Unknown input matches none of the checks and leaves the stored value as it was.
        String key = "$CTBBetaOfficerPersonalities";
        MemoryAPI memory = Global.getSector().getMemoryWithoutUpdate();
        if (personality.contentEquals("Timid")) {
            memory.set(key, "timid");
        }
        if(personality.contentEquals("Cautious")) {
            memory.set(key, "cautious");
        }
        if(personality.contentEquals("Steady")) {
            memory.set(key, "steady");
        }
        if(personality.contentEquals("Aggressive")) {
            memory.set(key, "aggressive");
        }
        if(personality.contentEquals("Reckless")) {
            memory.set(key, "reckless");
        }
    }

    //checks if the officer matches an existing special person.
    private static String getSpecialText(PersonAPI person) {
        // Matching is by full portrait path, checked across the five personality pickers in a
        // fixed order, with the first match winning.
        String SpriteID = person.getPortraitSprite();
        String output = null;
        for (CTB_OfficerData data : timidPicker.getItems()) {
            if (data.id.equals(SpriteID)) {
                output = data.TextID;
                break;
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : cautiousPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextID;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : steadyPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextID;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : aggressivePicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextID;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : recklessPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextID;
                    break;
                }
            }
        }
        // An empty text id in the CSV is treated as no text, so callers fall back to the
        // personality line.
        if (output != null && output.isEmpty()) {
            output = null;
        }
        return output;
    }

    //checks if the officer matches an existing special person in the extra start.
    private static String getSpecialTextEX(PersonAPI person) {
        // Same search as getSpecialText but returns the extra-start column.
        String SpriteID = person.getPortraitSprite();
        String output = null;
        for (CTB_OfficerData data : timidPicker.getItems()) {
            if (data.id.equals(SpriteID)) {
                output = data.TextIDEX;
                break;
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : cautiousPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : steadyPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : aggressivePicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        if (output == null) {
            for (CTB_OfficerData data : recklessPicker.getItems()) {
                if (data.id.equals(SpriteID)) {
                    output = data.TextIDEX;
                    break;
                }
            }
        }
        if (output != null && output.isEmpty()) {
            output = null;
        }
        return output;
    }

    //Adds one hullmod spec to the cargo and shows the gain text
    static void addHullmod(CargoAPI cargo, TextPanelAPI text, String id) {
        // A null id does nothing. A null text panel adds the item silently.
        if (id == null) return;
        cargo.addHullmods(id, 1);
        if (text != null) {
            CjyToolClass.addHullmodGainText(id, 1, text);
        }
    }

    //This will grant the player HullMod blueprints for the QB-D ship
    public static void addQBHullmod(CargoAPI cargo, TextPanelAPI text) {
        // Each of the four modspecs is given only when the player has neither the item in cargo
        // nor the hullmod already known, so repeated calls do not stack copies.
        FactionAPI faction = Global.getSector().getPlayerFaction();
        if (cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData("modspec", "CTBSupplyFactoryEnable")) == 0 &&
                !faction.knowsHullMod("CTBSupplyFactoryEnable")) {
            addHullmod(cargo, text, "CTBSupplyFactoryEnable");
        }
        if (cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData("modspec", "CTBErosionFactoryEnable")) == 0 &&
                !faction.knowsHullMod("CTBErosionFactoryEnable")) {
            addHullmod(cargo, text, "CTBErosionFactoryEnable");
        }
        if (cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData("modspec", "CTBFuelFactoryEnable")) == 0 &&
                !faction.knowsHullMod("CTBFuelFactoryEnable")) {
            addHullmod(cargo, text, "CTBFuelFactoryEnable");
        }
        if (cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData("modspec", "CTBOreRefEnable")) == 0 &&
                !faction.knowsHullMod("CTBOreRefEnable")) {
            addHullmod(cargo, text, "CTBOreRefEnable");
        }
    }

    /**
     * Maps a lowercase personality id to a line from the text manager. Anything else, including an
     * empty id, gets the fallback line.
     */
    private static String getPersonalitiesText(String personality) {
        //This line fetches the player's name (the result is not used)
        Global.getSector().getPlayerPerson().getNameString();
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        String Gender1 = textManager.GenerateRandomTexts("Bella_Officer_01", false);
        if (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE) {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_02", false);
        } else if (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.ANY) {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_03", false);
        }
        if(personality.contentEquals("timid")) {
            return textManager.GenerateRandomTexts("Bella_Officer_04", false);
        }
        if(personality.contentEquals("cautious")) {
            return textManager.GenerateRandomTexts("Bella_Officer_05", false);
        }
        if(personality.contentEquals("steady")) {
            return textManager.GenerateRandomTexts("Bella_Officer_06", false);
        }
        if(personality.contentEquals("aggressive")) {
            return textManager.GenerateRandomTexts("Bella_Officer_08", false);
        }
        if(personality.contentEquals("reckless")) {
            return textManager.GenerateRandomTexts("Bella_Officer_09", false);
        }
        return textManager.GenerateRandomTexts("Bella_Officer_010", false);
    }

    /**
     * Same mapping as getPersonalitiesText with the extra-start text ids, using equals, which
     * gives the same results for these strings.
     */
    private static String getPersonalitiesTextExStart(String personality) {
        //This line fetches the player's first name (the result is not used)
        Global.getSector().getPlayerPerson().getName().getFirst();
        CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        String Gender1 = textManager.GenerateRandomTexts("Bella_Officer_11", false);
        if (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.FEMALE) {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_12", false);
        } else if (Global.getSector().getPlayerPerson().getGender() == FullName.Gender.ANY) {
            Gender1 = textManager.GenerateRandomTexts("Bella_Officer_13", false);
        }
        if(personality.equals("timid")) {
            return textManager.GenerateRandomTexts("Bella_Officer_14", false);
        }
        if(personality.equals("cautious")) {
            return textManager.GenerateRandomTexts("Bella_Officer_16", false);
        }
        if(personality.equals("steady")) {
            return textManager.GenerateRandomTexts("Bella_Officer_18", false);
		}
        if(personality.equals("aggressive")) {
            return textManager.GenerateRandomTexts("Bella_Officer_20", false);
		}
        if(personality.equals("reckless")) {
           return textManager.GenerateRandomTexts("Bella_Officer_21", false);
        }
        return textManager.GenerateRandomTexts("Bella_Officer_010", false);
    }

    /**
     * One portrait entry from the officer CSV: its portrait, name-pool codes, two preferred skills
     * and text ids for both start types.
     */
    public static class CTB_OfficerData {
        private final String id;
        private final String first;
        private final String last;
        private final String skill;
        private final String skill2;
        private final String TextID;
        private final String TextIDEX;

        public CTB_OfficerData(String id, String first, String last, String skill, String skill2, String TextID, String TextIDEX) {
            // The id is stored as a full portrait path so it can be compared directly with
            // PersonAPI.getPortraitSprite in the special-text lookups.
            this.id = "graphics/portraits/characters/" + id + ".png";
            this.first = first;
            this.last = last;
            this.skill = skill;
            this.skill2 = skill2;
            this.TextID = TextID;
            this.TextIDEX = TextIDEX;
        }

        public PersonAPI creatPerson(String Personality) {
            String F = null, L = null;
            // Name codes are checked in order, so a later letter overrides an earlier one. A
            // first-name code containing both A and B uses the B pool, and a code with no known
            // letter keeps the generated name.
            if (first.contains("A")) {
                F = First_NamesA.pick();
            }
            if (first.contains("B")) {
                F = First_NamesB.pick();
            }
            if (first.contains("G")) {
                F = First_NamesG.pick();
            }
            if (last.contains("A")) {
                L = Last_NamesA.pick();
            }
            if (last.contains("B")) {
                L = Last_NamesB.pick();
            }
            if (last.contains("C")) {
                L = Last_NamesC.pick();
            }
            // The person starts as a random female of ctb_name_picker, then gets the picked names,
            // this entry's portrait, the given personality and the ctb_trader faction.
            PersonAPI person = Global.getSector().getFaction("ctb_name_picker").createRandomPerson(FullName.Gender.FEMALE);
            if (F != null && !F.isEmpty()) {
                person.getName().setFirst(F);
            }
            if (L != null && !L.isEmpty()) {
                person.getName().setLast(L);
            }
            person.setPortraitSprite(id);
            person.setPersonality(Personality);
            person.setFaction("ctb_trader");
            return person;
        }

        public String getTextID(boolean Ex) {
            if (Ex) {
                return TextIDEX;
            } else {
                return TextID;
            }
        }
    }

    /**
     * One picker per personality, each holding CSV entries weighted by that personality's column.
     * An entry with several positive columns sits in several pickers.
     */
    private static final WeightedRandomPicker<CTB_OfficerData> timidPicker = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<CTB_OfficerData> cautiousPicker = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<CTB_OfficerData> steadyPicker = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<CTB_OfficerData> aggressivePicker = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<CTB_OfficerData> recklessPicker = new WeightedRandomPicker<>();
    private static final String filename = "data/config/ctbsettings/ctb_officer_data.csv";
    private static final String filename2 = "data/characters/person_names.csv";
    private static final String filename3 = "data/config/ctbsettings/ctb_officer_data_unique.csv";
    private static final WeightedRandomPicker<String> First_NamesA = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> Last_NamesA = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> First_NamesB = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> Last_NamesB = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> First_NamesG = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> Last_NamesC = new WeightedRandomPicker<>();

    //Loads officer portrait data, female name lists and unique officer data from the CSV files
    public static void LoadOfficerData() {
        // The three files load in separate try blocks, so a failure only logs an error and leaves
        // that table empty while the others still load.
        try {
            JSONArray csv = Global.getSettings().loadCSV(filename);
            for (int x = 0; x < csv.length(); x++) {
                String id = csv.getJSONObject(x).optString("id");
                if (id == null || id.isEmpty()) continue;
                CTB_OfficerData officerData = new CTB_OfficerData(
                        id,
                        csv.getJSONObject(x).getString("FirstName"),
                        csv.getJSONObject(x).getString("LastName"),
                        csv.getJSONObject(x).getString("preferSkill1"),
                        csv.getJSONObject(x).getString("preferSkill2"),
                        csv.getJSONObject(x).getString("OfferTextID"),
                        csv.getJSONObject(x).getString("OfferTextIDEx")
                );
                // A missing weight column reads as 0 through optInt, and only positive weights add
                // the entry to a picker.
                float timid = csv.getJSONObject(x).optInt("timid");
                float cautious = csv.getJSONObject(x).optInt("cautious");
                float steady = csv.getJSONObject(x).optInt("steady");
                float aggressive = csv.getJSONObject(x).optInt("aggressive");
                float reckless = csv.getJSONObject(x).optInt("reckless");
                if (timid > 0) {
                    timidPicker.add(officerData, timid);
                }
                if (cautious > 0) {
                    cautiousPicker.add(officerData, cautious);
                }
                if (steady > 0) {
                    steadyPicker.add(officerData, steady);
                }
                if (aggressive > 0) {
                    aggressivePicker.add(officerData, aggressive);
                }
                if (reckless > 0) {
                    recklessPicker.add(officerData, reckless);
                }

            }
        } catch (IOException | JSONException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerData");
        }
        // Only female rows are read. First names go to the pools for A, B or G initials, and last
        // names to the pools for A-, B- or C- prefixes, as used by CTB_OfficerData.creatPerson.
        try {
            JSONArray csv = Global.getSettings().loadCSV(filename2);
            for (int x = 0; x < csv.length(); x++) {
                String gender = csv.getJSONObject(x).optString("gender");
                if (gender != null && gender.equals("f")) {
                    String name = csv.getJSONObject(x).optString("name");
                    if (name != null && !name.isEmpty()) {
                        String usage = csv.getJSONObject(x).optString("usage");
                        if (usage != null && !usage.isEmpty()) {
                            if (usage.contentEquals("f") || usage.contentEquals("l")) {
                                if (usage.equals("f")) {
                                    if (name.startsWith("A")) First_NamesA.add(name);
                                    if (name.startsWith("B")) First_NamesB.add(name);
                                    if (name.startsWith("G")) First_NamesG.add(name);
                                }
                                if (usage.equals("l")) {
                                    if (name.startsWith("A-")) Last_NamesA.add(name);
                                    if (name.startsWith("B-")) Last_NamesB.add(name);
                                    if (name.startsWith("C-")) Last_NamesC.add(name);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load officerName");
        }
        try {
            // The unique list is cleared first, so reloading replaces the previous entries instead
            // of adding to them.
            uniqueOfficers.clear();
            JSONArray csv = Global.getSettings()
                    .getMergedSpreadsheetDataForMod("id", filename3, CTBModPlugin.getModId());
            for (int x = 0; x < csv.length(); x++) {
                String id = csv.getJSONObject(x).optString("id");
                // Rows with an empty id or one starting with # are skipped. A missing level
                // defaults to 1.
                if (id == null || id.isEmpty() || id.startsWith("#")) continue;
                String first = csv.getJSONObject(x).optString("first name");
                String last = csv.getJSONObject(x).optString("last name");
                int level = csv.getJSONObject(x).optInt("level", 1);
                int maxLevel = csv.getJSONObject(x).optInt("max level");
                int maxElite = csv.getJSONObject(x).optInt("max elite");
                List<String> skills = (List<String>) CjyToolClass.getStringSet(csv.getJSONObject(x), "skills", null, new ArrayList<>());
                List<String> eliteSkills = (List<String>) CjyToolClass.getStringSet(csv.getJSONObject(x), "elite skills", null, new ArrayList<>());
                String sprite = csv.getJSONObject(x).optString("sprite");
                if (sprite == null || sprite.isEmpty() || sprite.startsWith("#")) {
                    sprite = null;
                } else {
                    Global.getSettings().loadTexture(sprite); // 预先加载贴图
                }
                String textId = csv.getJSONObject(x).optString("text");
                int credits = csv.getJSONObject(x).optInt("credits");
                int creditsGacha = csv.getJSONObject(x).optInt("credits gacha");
                // The gacha cost is capped at 100000, the top of the price selector.
                creditsGacha = Math.min(100000, creditsGacha);
                float weight = (float) csv.getJSONObject(x).optDouble("weight");
                FullName.Gender gender;
                String genderString = csv.getJSONObject(x).optString("gender");
                // Gender is read from the first letter: F or f is female, M or m is male, anything
                // else is ANY.
                if (genderString.startsWith("F") || genderString.startsWith("f")) {
                    gender = FullName.Gender.FEMALE;
                } else if (genderString.startsWith("M") || genderString.startsWith("m")) {
                    gender = FullName.Gender.MALE;
                } else {
                    gender = FullName.Gender.ANY;
                }
                String personality = csv.getJSONObject(x).optString("personality");
                String memKey = csv.getJSONObject(x).optString("memory key");
                String memKey2 = csv.getJSONObject(x).optString("mem key req");
                String faction = csv.getJSONObject(x).optString("faction", "independent");
                // An unknown faction id falls back to independent, so creatPerson always has a
                // faction spec to build from.
                if (Global.getSettings().getFactionSpec(faction) == null) faction = "independent";
                // Memory keys have to start with $ to be used. Any other value is dropped to null,
                // which turns the matching checks in isAlreadyCreated off.
                if (memKey != null && !memKey.startsWith("$")) {
                    memKey = null;
                }
                if (memKey2 != null && !memKey2.startsWith("$")) {
                    memKey2 = null;
                }
                CTB_UniqueOfficerData uniqueData = new CTB_UniqueOfficerData(id, first, last, level,
                        maxLevel, maxElite, skills, eliteSkills, sprite, textId,
                        credits, creditsGacha, weight, gender, personality, memKey, memKey2, faction);
                uniqueOfficers.add(uniqueData);
            }
        } catch (IOException | JSONException ex) {
            Global.getLogger(CTB_BetaSpecialAction.class).error("Failed load unique officer data");
        }
    }

    /**
     * Builds a normal officer, then hides the identity: unknown rank and post, question-mark names
     * and the independent faction.
     */
    public static PersonAPI genOfficerWithNoName(String Personality, int level) {
        PersonAPI person = genOfficer(Personality, level);
        person.setRankId(Ranks.UNKNOWN);
        person.setPostId(Ranks.POST_UNKNOWN);
        person.getName().setFirst("?");
        person.getName().setLast("?");
        person.setFaction("independent");
        return person;
    }

    /**
     * Needs a non-null entry from getOfficerData, so the personality picker has to be populated.
     * The skill loop matches OfficerPreview, always forcing the two preferred skills, with at most
     * three elite skills.
     */
    public static PersonAPI genOfficer(String Personality, int level) {
        CTB_OfficerData data = getOfficerData(Personality);
        PersonAPI person = data.creatPerson(Personality);
        int skil_level = 1;
        float EliteChance = 0.3f;
        int elite = 3;
        person.getStats().setLevel(level);
        for (int i = 0; i < level; i++) {
            String skill = skillPicker.pick();
            float chanceadd = 0;
            if (i == 0) {
                skill = data.skill;
                chanceadd = 0.5f;
            }
            if (i == 1) {
                skill = data.skill2;
                chanceadd = 0.25f;
            }
            if (person.getStats().hasSkill(skill)) {
                i--;
                continue;
            }
            if (Math.random() < EliteChance + chanceadd && elite > 0) {
                skil_level = 2;
                elite--;
            }
            person.getStats().setSkillLevel(skill, skil_level);
            skil_level = 1;
        }
        return person;
    }

    /**
     * A genOfficer officer with five fleet-level skills added at level 1.
     */
    public static PersonAPI genCommander(String Personality, int level) {
        PersonAPI person = genOfficer(Personality, level);
        person.getStats().setSkillLevel("officer_training", 1);
        person.getStats().setSkillLevel("wolfpack_tactics", 1);
        person.getStats().setSkillLevel("electronic_warfare", 1);
        person.getStats().setSkillLevel("navigation", 1);
        person.getStats().setSkillLevel("bulk_transport", 1);
        return person;
    }

    /**
     * Any personality other than the four named ones, including reckless, draws from the reckless
     * picker.
     */
    public static CTB_OfficerData getOfficerData(String Personality) {
        CTB_OfficerData data;
        if (Personality.contentEquals("timid")) {
            data = timidPicker.pick();
        } else if (Personality.contentEquals("cautious")) {
            data = cautiousPicker.pick();
        } else if (Personality.contentEquals("steady")) {
            data = steadyPicker.pick();
        } else if (Personality.contentEquals("aggressive")) {
            data = aggressivePicker.pick();
        } else {
            data = recklessPicker.pick();
        }
        return data;
    }

    /**
     * Every skillPicker skill goes to level 2 and every otherSkills entry to level 1 on the person
     * from CjyToolClass.getCharaBeta(), at level 10.
     */
    public static void genSuperBella() {
        PersonAPI person = CjyToolClass.getCharaBeta().getPerson();
        for (String skill : skillPicker.getItems()) {
            person.getStats().setSkillLevel(skill, 2);
        }
        for (String skill : otherSkills) {
            person.getStats().setSkillLevel(skill, 1);
        }
        person.getStats().setLevel(10);
    }

    /**
     * With null, a steady level-10 commander is generated and upgraded. Otherwise the given person
     * is set to level 10 and upgraded in place.
     */
    public static void genSuperman(PersonAPI person) {
        if (person == null) {
            person = genCommander("steady", 10);
        } else {
            person.getStats().setLevel(10);
        }
        for (String skill : skillPicker.getItems()) {
            person.getStats().setSkillLevel(skill, 2);
        }
        for (String skill : otherSkills) {
            person.getStats().setSkillLevel(skill, 1);
        }
    }

    /**
     * Unique officer templates from the unique CSV. Rolled by generateOfficerV2 in mode 2 and
     * tested for affordability in genOfficerV2Random.
     */
    public static final List<CTB_UniqueOfficerData> uniqueOfficers = new ArrayList<>();

    /**
     * One unique officer template. Availability is tracked through a saved id list plus optional
     * memory keys.
     */
    public static class CTB_UniqueOfficerData {
        private final String id;
        private final String first;
        private final String last;
        private final int level;
        private final int maxLevel;
        private final int maxElite;
        private final List<String> skills;
        private final List<String> eliteSkills;
        private final String sprite;
        private final String textId;
        private final int credits;
        private final int creditsGacha;
        private final float weight;
        private final FullName.Gender gender;
        private final String personality;
        private final String memKey;
        private final String memKey2;
        private final String faction;

        public CTB_UniqueOfficerData(String id, String first, String last, int level, int maxLevel,
                                     int maxElite, List<String> skills, List<String> eliteSkills,
                                     String sprite, String textId, int credits, int creditsGacha, float weight,
                                     FullName.Gender gender, String personality, String memKey,
                                     String memKey2, String faction) {
            this.id = id;
            this.first = first;
            this.last = last;
            this.level = level;
            this.maxLevel = maxLevel;
            this.maxElite = maxElite;
            this.skills = skills;
            this.eliteSkills = eliteSkills;
            this.sprite = sprite;
            this.textId = textId;
            this.credits = credits;
            this.creditsGacha = creditsGacha;
            this.weight = weight;
            this.gender = gender;
            this.personality = personality;
            this.memKey = memKey;
            this.memKey2 = memKey2;
            this.faction = faction;
        }

        /**
         * The id list lives in sector persistent data, so registrations are saved with the game.
         * It is created empty on first use.
         */
        public List<String> uniqueOfficerRecorder() {
            if (!Global.getSector().getPersistentData().containsKey("CTBUniqueOfficerRecorder")) {
                Global.getSector().getPersistentData().put("CTBUniqueOfficerRecorder", new ArrayList<>());
            }
            return (List<String>) Global.getSector().getPersistentData().get("CTBUniqueOfficerRecorder");
        }

        /**
         * The template counts as unavailable when its memory key is set, when its required key is
         * not set, or when its id is already recorded.
         */
        public boolean isAlreadyCreated() {
            if (memKey != null && !memKey.isEmpty() && Global.getSector().getMemoryWithoutUpdate().getBoolean(memKey)) {
                return true;
            }
            if (memKey2 != null && !memKey2.isEmpty() &&
                    !Global.getSector().getMemoryWithoutUpdate().getBoolean(memKey2)) {
                return true;
            }
            return uniqueOfficerRecorder().contains(id);
        }

        /**
         * Reverses register: drops the id and unsets the memory key. officerHireData.abort does
         * the same work for rolled uniques.
         */
        public void unregister() {
            uniqueOfficerRecorder().remove(id);
            if (memKey != null && !memKey.isEmpty()) {
                Global.getSector().getMemoryWithoutUpdate().unset(memKey);
            }
        }

        public void register() {
            uniqueOfficerRecorder().add(id);
            if (memKey != null && !memKey.isEmpty()) {
                Global.getSector().getMemoryWithoutUpdate().set(memKey, true);
            }
        }

        /**
         * The person id is set to the template id. That lets officerHireData.abort find the record
         * entry through officer.getId().
         */
        public PersonAPI creatPerson(String Personality) {
            PersonAPI person = Global.getSector().getFaction(faction).createRandomPerson(gender);
            if (first != null && !first.isEmpty()) {
                person.getName().setFirst(first);
            }
            if (last != null && !last.isEmpty()) {
                person.getName().setLast(last);
            }
            person.setId(id);
            // The template's personality wins, and the argument is used only when the template's
            // value is null.
            person.setPersonality(personality == null ? Personality : personality);
            person.setFaction(faction);
            person.getStats().setLevel(level);
            if (sprite != null && !sprite.isEmpty()) {
                person.setPortraitSprite(sprite);
            }
            // Skills with no loaded spec are skipped. Elite skills are applied after normal ones,
            // so a skill in both lists ends at level 2.
            for (String skill : skills) {
                if (Global.getSettings().getSkillSpec(skill) == null) continue;
                person.getStats().setSkillLevel(skill, 1);
            }
            for (String skill : eliteSkills) {
                if (Global.getSettings().getSkillSpec(skill) == null) continue;
                person.getStats().setSkillLevel(skill, 2);
            }
            if (maxLevel > 0) {
                person.getMemoryWithoutUpdate().set("$officerMaxLevel", maxLevel);
            }
            if (maxElite > 0) {
                person.getMemoryWithoutUpdate().set("$officerMaxEliteSkills", maxElite);
            }
            return person;
        }
    }

    /**
     * Fleet and support skills that the two genSuper methods set to level 1.
     */
    private static final Set<String> otherSkills = new HashSet<>();

    static {
        otherSkills.add("tactical_drills");
        otherSkills.add("coordinated_maneuvers");
        otherSkills.add("wolfpack_tactics");
        otherSkills.add("crew_training");
        otherSkills.add("fighter_uplink");
        otherSkills.add("carrier_group");
        otherSkills.add("officer_training");
        otherSkills.add("officer_management");
        otherSkills.add("best_of_the_best");
        otherSkills.add("support_doctrine");
        otherSkills.add("force_concentration");
        otherSkills.add("navigation");
        otherSkills.add("sensors");
        otherSkills.add("electronic_warfare");
        otherSkills.add("flux_regulation");
        otherSkills.add("cybernetic_augmentation");
        otherSkills.add("bulk_transport");
        otherSkills.add("field_repairs");
    }


    /**
     * Turns a price and a random float into hire parameters. Mode 2 is a unique officer, mode 1 a
     * template officer with raised caps, and mode 0 a point-based roll. The officer is built by
     * generateOfficerV2.
     */
    private officerHireData genOfficerV2Random(int price, float random, boolean gacha) {
        // payLevel scales the price to 0..1, so 60000 gives 0.6 and anything at or above 100000
        // gives 1.
        float payLevel = Math.min(1, price * 1.f / 100000);
        boolean showUnique = true;
        boolean hasUnique = false;
        // A unique is possible only if some unavailable-free template costs strictly less than the
        // price, with the gacha or normal cost picked by the flag.
        for (CTB_UniqueOfficerData data : uniqueOfficers) {
            if (data.isAlreadyCreated()) continue;
            float credits = gacha ? data.creditsGacha : data.credits;
            if (price > credits) {
                hasUnique = true;
                break;
            }
        }
        // The unique path needs random ≥ 0.9, a 10% chance, on top of an affordable template.
        if (random < 0.9f) {
            showUnique = false;
        }
        // 预估这些价格下的等级与精英技能
        int maxLevel = Global.getSettings().getInt("officerMaxLevel");
        int maxElite = Global.getSettings().getInt("officerMaxEliteSkills");
        int level = maxLevel;
        int elite = maxElite;
        int officerLevel = 1;
        int officerElite = 0;
        String faction = "ctb_trader";
        int mode;
        String personality = "steady";
        if (showUnique && hasUnique) {
            mode = 2;
            // Caps get a factor of payLevel × 1.5 + 0..0.5 and never drop below the game defaults.
            // With officerMaxLevel 5 and payLevel 0.6, the factor 0.9..1.4 gives a level cap of 5
            // to 7.
            level = (int) Math.max(maxLevel,
                    maxLevel * (payLevel * 1.5 + Misc.random.nextFloat() * 0.5));
            elite = (int) Math.max(maxElite,
                    Math.max(3, maxElite) * (payLevel * 1.5 + Misc.random.nextFloat() * 0.5));
            // The officer's level is 8 × payLevel × random, at least 1 and at most the cap.
            // payLevel 0.6 with random 0.95 gives 4.56, which truncates to 4.
            officerLevel = (int) Math.min(level, Math.max(1, 8 * payLevel * random));
        } else {
            // Prices above 50000 always use mode 1. At 40000 (payLevel 0.4) mode 1 needs a fresh
            // roll above 0.9.
            if (payLevel > 0.5f || Misc.random.nextFloat() + payLevel > 1.3) {
                mode = 1;
            } else {
                mode = 0;
            }
            // 性格表
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
            picker.add("steady");
            picker.add("aggressive");
            picker.add("cautious");
            picker.add("timid");
            picker.add("reckless");
            personality = picker.pick();
            if (mode == 1) {
                level = (int) Math.max(maxLevel,
                        maxLevel * (payLevel * 1.5 + Misc.random.nextFloat() * 0.5));
                elite = (int) Math.max(maxElite,
                        Math.max(3, maxElite) * (payLevel * 1.5 + Misc.random.nextFloat() * 0.5));
                officerLevel = (int) Math.min(level, Math.max(1, 8 * payLevel * random));
            } else {
                // 手动生成模式
                int point = 1 + (price - 5000) / 5000;
                // Point rounds: 1 + (price − 5000) / 5000 in integer steps, raised to at least 5.
                // So 5000 and 25000 both give 5, and 30000 gives 6.
                point = Math.max(5, point);
                // priceFactor reaches 1 at 45000. At 25000 it is 0.5.
                float priceFactor = Math.min(1f, (price - 5000) / (40000.0f));
                // priceFactor是价格对等级的倍率因子(1f为最高)
                while (point > 0) {
                    // With priceFactor 0.5 the roll spans 0.5..1.5. Below 0.6 (10%) a point is
                    // lost, above 1.1 (40%) one is gained, and the 50% in between trades a point.
                    // At priceFactor 0 a loss has a 50% chance.
                    float roll = Misc.random.nextFloat() + priceFactor;
                    int add = 0;
                    if (roll < 0.2f * priceFactor + 0.5f) {
                        add = -1;
                    } else if (roll > 0.6f * priceFactor + 0.8f) {
                        add = 1;
                    }
                    int[] attributes1 = new int[]{level, elite};
                    int[] attributes2 = new int[]{officerLevel, officerElite};
                    // A trade moves one point between a cap value (level or elite) and an officer
                    // value (level or elite), each slot chosen at random. It goes toward the
                    // officer when roll < 1, and toward the caps otherwise.
                    if (add == 0) {
                        if (roll < 1.0f) {
                            attributes1[Misc.random.nextInt(2)]--;
                            attributes2[Misc.random.nextInt(2)]++;
                        } else {
                            attributes2[Misc.random.nextInt(2)]--;
                            attributes1[Misc.random.nextInt(2)]++;
                        }
                    } else {
                        if (Misc.random.nextFloat() < 0.5f) {
                            attributes1[Misc.random.nextInt(2)] += add;
                        } else {
                            attributes2[Misc.random.nextInt(2)] += add;
                        }
                    }
                    level = attributes1[0];
                    elite = attributes1[1];
                    officerLevel = attributes2[0];
                    officerElite = attributes2[1];
                    point--;
                }
                // Final clamps: level cap 3..maxLevel + 2, elite cap 0..maxElite, officer level
                // 1..level cap, officer elite 0..elite cap.
                level = Math.min(maxLevel + 2, Math.max(3, level));
                elite = Math.min(maxElite, Math.max(0, elite));
                officerLevel = Math.max(1, Math.min(level, officerLevel));
                officerElite = Math.max(0, Math.min(elite, officerElite));
            }
        }
        // Officers from this path always come from ctb_trader, and gacha pricing is always
        // requested.
        return generateOfficerV2(mode, faction, level, officerLevel, elite, officerElite, price, personality, true);
    }

    /**
     * Builds the officer for one mode. A cap above the game default is written into the officer's
     * memory and returned as extraLevel or extraElite for the tooltip, while a cap left at the
     * default is returned as 0.
     */
    public static officerHireData generateOfficerV2(int mode, String faction, int level, int officer_level, int elite,
                                                    int officer_elite, int price, String personality, boolean gacha) {
        boolean isExtraStart = Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$CTBExStart");
        // 等级和精英技能额外奖励
        int maxLevel = Global.getSettings().getInt("officerMaxLevel");
        int maxElite = Global.getSettings().getInt("officerMaxEliteSkills");
        // Mode 1 uses a CSV template officer at officer_level. Caps are stored only when they
        // exceed the defaults, so this mode never lowers them.
        if (mode == 1) {
            PersonAPI officer = genOfficer(personality, officer_level);
            String textId = (isExtraStart ? getSpecialTextEX(officer) : getSpecialText(officer));
            String text = null;
            if (textId == null) {
                if (isExtraStart) {
                    text = officer.getNameString() + ": " + getPersonalitiesTextExStart(personality);
                } else {
                    text = officer.getNameString() + ": " + getPersonalitiesText(personality);
                }
            }
            // An elite cap of 3 against a default of 2 is stored and returned as 3. A cap of 2 is
            // returned as 0, which the tooltip reads as the default.
            if (elite > maxElite) {
                officer.getMemoryWithoutUpdate().set("$officerMaxEliteSkills", elite);
            } else {
                elite = 0;
            }
            if (level > maxLevel) {
                officer.getMemoryWithoutUpdate().set("$officerMaxLevel", level);
            } else {
                level = 0;
            }
            return new officerHireData(officer, textId, price, text, null, 0,
                    level, elite);
        } else if (mode == 2) {
            // 生成独特官员
            if (!Global.getSector().getPersistentData().containsKey("CTBUniqueOfficerRecorder")) {
                Global.getSector().getPersistentData().put("CTBUniqueOfficerRecorder", new ArrayList<>());
            }
            // Only uniques that are available and affordable are added, by weight. In gacha mode
            // that means a price at or above the template's gacha cost.
            WeightedRandomPicker<CTB_UniqueOfficerData> picker = new WeightedRandomPicker<>();
            for (CTB_UniqueOfficerData d : uniqueOfficers) {
                if (d.isAlreadyCreated()) continue;
                if (gacha && price < d.creditsGacha) continue;
                picker.add(d, d.weight);
            }
            // With no eligible unique, the result is built like mode 1, so the hire still produces
            // an officer.
            if (picker.isEmpty()) {
                PersonAPI officer = genOfficer(personality, officer_level);
                String textId = (isExtraStart ? getSpecialTextEX(officer) : getSpecialText(officer));
                String text = null;
                if (textId == null) {
                    if (isExtraStart) {
                        text = officer.getNameString() + ": " + getPersonalitiesTextExStart(personality);
                    } else {
                        text = officer.getNameString() + ": " + getPersonalitiesText(personality);
                    }
                }
                if (elite > maxElite) {
                    officer.getMemoryWithoutUpdate().set("$officerMaxEliteSkills", elite);
                } else {
                    elite = 0;
                }
                if (level > maxLevel) {
                    officer.getMemoryWithoutUpdate().set("$officerMaxLevel", level);
                } else {
                    level = 0;
                }
                return new officerHireData(officer, textId, price, text, null, 0,
                        level, elite);
            } else {
                CTB_UniqueOfficerData d = picker.pick();
                PersonAPI officer = d.creatPerson(personality);
                String textId = d.textId;
                // The template is registered when rolled rather than when hired, so it cannot roll
                // twice. Abort has to unregister it.
                d.register();
                return new officerHireData(officer, textId, gacha ? d.creditsGacha : d.credits, null, d.memKey,
                        0, d.maxLevel == 0 ? 0 : d.maxLevel, d.maxElite == 0 ? 0 : d.maxElite);
            }
        }
        // Mode 0 and any other value: a random person from the given faction, or independent when
        // the id is unusable.
        if (faction == null || faction.isEmpty() || Global.getSector().getFaction(faction) == null) {
            faction = "independent";
        }
        PersonAPI officer = Global.getSector().getFaction(faction).createRandomPerson(Misc.random);
        officer.setPersonality(personality);
        officer.getStats().setLevel(officer_level);
        // Distinct skills are drawn from skillPicker, and the first officer_elite of them become
        // elite.
        for (int i = 0; i < officer_level; i++) {
            String skill = skillPicker.pick();
            if (officer.getStats().hasSkill(skill)) {
                i--;
                continue;
            }
            // Here elite depends only on the remaining count, not on chance.
            if (officer_elite > 0) {
                officer.getStats().setSkillLevel(skill, 2);
                officer_elite -= 1;
            } else {
                officer.getStats().setSkillLevel(skill, 1);
            }
        }
        // Caps differing from the defaults in either direction are stored, so this mode can also
        // lower them. The tooltip then shows the red bands.
        if (elite != maxElite) {
            officer.getMemoryWithoutUpdate().set("$officerMaxEliteSkills", elite);
        } else {
            elite = 0;
        }
        if (level != maxLevel) {
            officer.getMemoryWithoutUpdate().set("$officerMaxLevel", level);
        } else {
            level = 0;
        }
        return new officerHireData(officer, null, price, null, null, 0,
                level, elite);
    }

    /**
     * One rolled hire, kept in person memory between preview and confirm or abort. An extra cap of
     * 0 means the game default.
     */
    public static class officerHireData {
        private final PersonAPI officer;
        private final String textId;
        private final int price;
        private final String text;
        private final String memKey;
        private final float days;
        private final int extraLevel;
        private final int extraElite;

        private officerHireData(PersonAPI officer, String textId, int price, String text,
                                String memKey, float days, int extraLevel, int extraElite) {
            this.officer = officer;
            this.textId = textId;
            this.price = price;
            this.text = text;
            this.memKey = memKey;
            this.days = days;
            this.extraLevel = extraLevel;
            this.extraElite = extraElite;
        }

        public void createTooltip(InteractionDialogAPI dialog) {
            CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
            dialog.getTextPanel().addImage(officer.getPortraitSprite());
            int maxLevel = Global.getSettings().getInt("officerMaxLevel");
            int maxElite = Global.getSettings().getInt("officerMaxEliteSkills");
            dialog.getTextPanel().addPara(CTBObjRunner.getInstance().getTextManagerInstance()
                    .GenerateRandomTexts("Bella_SA_02", false) + officer.getNameString());
            dialog.getTextPanel().addPara(officer.getPersonalityAPI().getDisplayName());
            String eliteString = textManager.GenerateRandomTexts("Bella_SA_50");
            Color hl = Misc.getTextColor();
            // The elite cap is compared with the default. Below it, three red bands of falling
            // brightness; equal is neutral; above it, five green bands. Default 2 with cap 5 gives
            // extra 3, the 0,160,0 band.
            if (extraElite > 0) {
                int extra = extraElite - maxElite;
                if (extra < -2) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_47");
                    hl = new Color(255, 0, 0);
                } else if (extra < -1) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_48");
                    hl = new Color(180, 0, 0);
                } else if (extra < 0) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_49");
                    hl = new Color(125, 0, 0);
                } else if (extra == 0) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_50");
                } else if (extra > 4) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_55");
                    hl = new Color(0, 255, 0);
                } else if (extra > 3) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_54");
                    hl = new Color(0, 200, 0);
                } else if (extra > 2) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_53");
                    hl = new Color(0, 160, 0);
                } else if (extra > 1) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_52");
                    hl = new Color(0, 120, 0);
                } else {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_51");
                    hl = new Color(0, 80, 0);
                }
            }
            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Bella_SA_56"), hl,
                    new String[]{eliteString});
            if (Global.getSettings().isDevMode()) {
                dialog.getTextPanel().addPara("Max Elite: %s ", hl,
                        new String[]{(extraElite == 0 ? maxElite : extraElite) + ""});
            }
            eliteString = textManager.GenerateRandomTexts("Bella_SA_50");
            hl = Misc.getTextColor();
            // The level cap uses the same banding. A cap of 7 against a default of 5 gives extra
            // 2, the 0,120,0 band.
            if (extraLevel > 0) {
                int extra = extraLevel - maxLevel;
                if (extra < -2) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_47");
                    hl = new Color(255, 0, 0);
                } else if (extra < -1) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_48");
                    hl = new Color(180, 0, 0);
                } else if (extra < 0) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_49");
                    hl = new Color(125, 0, 0);
                } else if (extra == 0) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_50");
                } else if (extra > 4) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_55");
                    hl = new Color(0, 255, 0);
                } else if (extra > 3) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_54");
                    hl = new Color(0, 200, 0);
                } else if (extra > 2) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_53");
                    hl = new Color(0, 160, 0);
                } else if (extra > 1) {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_52");
                    hl = new Color(0, 120, 0);
                } else {
                    eliteString = textManager.GenerateRandomTexts("Bella_SA_51");
                    hl = new Color(0, 80, 0);
                }
            }
            dialog.getTextPanel().addPara(textManager.GenerateRandomTexts("Bella_SA_57"), hl,
                    new String[]{eliteString});
            if (Global.getSettings().isDevMode()) {
                dialog.getTextPanel().addPara("Max LV: %s ", hl,
                        new String[]{(extraLevel == 0 ? maxLevel : extraLevel) + ""});
            }
            dialog.getTextPanel().beginTooltip().addSkillPanel(officer, 10.0f);
            dialog.getTextPanel().addTooltip();
        }

        /**
         * Removes the officer id from the saved unique list, creating the list first if missing,
         * and unsets the unique's memory key. For a unique, the person id equals the template id,
         * so this undoes register.
         */
        public void abort() {
            if (!Global.getSector().getPersistentData().containsKey("CTBUniqueOfficerRecorder")) {
                Global.getSector().getPersistentData().put("CTBUniqueOfficerRecorder", new ArrayList<>());
            }
            //noinspection unchecked
            List<String> uniqueOfficerRecorder = (List<String>) Global.getSector().getPersistentData()
                    .get("CTBUniqueOfficerRecorder");
            uniqueOfficerRecorder.remove(officer.getId());
            if (memKey != null) {
                Global.getSector().getMemoryWithoutUpdate().unset(memKey);
            }
        }
    }

    /**
     * Runner that asks to be removed on its first advance once the hire mode is no longer mode2.
     */
    private static class CTBOfficerManager implements CTBObjRunner.CTBRunner {
        private boolean shouldRemove = false;
        private final Map<officerHireData, Long> officers = new HashMap<>();
        private IntervalUtil interval = new IntervalUtil(15, 30);

        public CTBOfficerManager() {
            int maxLevel = Global.getSettings().getInt("officerMaxLevel");
            int maxElite = Global.getSettings().getInt("officerMaxEliteSkills");
            // 性格表
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
            picker.add("steady");
            picker.add("aggressive");
            picker.add("cautious");
            picker.add("timid");
            picker.add("reckless");
            // Draws five random offers. 75% use mode 2, otherwise mode 0 or 1 at even odds, and
            // the price is 5000 + 2000 × 0..9, which gives 5000 to 23000.
            for (int i = 0; i < 5; i++) {
                int mode = 2;
                if (Misc.random.nextFloat() < 0.25f) {
                    mode = Misc.random.nextFloat() < 0.5f ? 0 : 1;
                }
                String faction = "ctb_trader";
                int point = Misc.random.nextInt(10);
                int price = (5000 + 2000 * point);
                int level = maxLevel;
                int elite = maxElite;
                // Each point trades one level cap for one elite cap or the reverse at even odds.
                // Results are clamped to level 3..10 and elite 1..10.
                while (point > 0) {
                    if (Misc.random.nextFloat() > 0.5f) {
                        level -= 1;
                        elite += 1;
                    } else {
                        level += 1;
                        elite -= 1;
                    }
                    point--;
                    level = Math.min(10, Math.max(3, level));
                    elite = Math.min(10, Math.max(1, elite));
                }
            }

        }

        /**
         * Removal is only requested. CTBObjRunner reads shouldRemove to drop the runner.
         */
        @Override
        public void advance(float amount) {
            if (!CTBModPlugin.officerHireMode.equals("mode2")) {
                shouldRemove = true;
            }
        }

        @Override
        public void whenRemove() {

        }

        @Override
        public boolean shouldRemove() {
            return shouldRemove;
        }

        @Override
        public String getId() {
            return "CTBOfficerManager";
        }
    }
}
