/*
 * Runs a multi-stage bar encounter that walks the player through a branching mission chain, with
 * all progress kept through the static getEventData and setEventData calls under EventDataKey
 * rather than in instance fields. shouldShowAtMarket decides whether the event appears, using the
 * stored timer, the stage string and a set of banned factions. regen picks the person for the
 * visit, addPromptAndOption writes the bar prompt, and init hands control to optionSelected, whose
 * single switch advances the stage, grants rewards, spawns mission intel and schedules delayed UI
 * steps. The stage string's prefix, CTB_Mission_Stage0 through CTB_Mission_Stage5, decides which
 * branch of every method runs, and most closing cases stamp the timer and re-roll tm. Static
 * helpers build the follow-up content: buildNPCStation queues station spawns, GenRefineryStation
 * creates a station with its market and administrator, and AddMarket registers a market with the
 * economy.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventWithPerson;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoAPI.CargoItemType;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.ids.Skills;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.impl.campaign.rulecmd.RemoveShip;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager.CharaFelling;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import org.lazywizard.lazylib.MathUtils;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import data.scripts.campaign.fleet.CTBExtraGuardFleetSpawner;
import java.util.Arrays;

/*
 * Bar mission event: shared data helpers, stage tracking, banned-faction handling,
 * and the dialog flow that decides which person and options to show.
 */
public class CTBBarMissionEvent extends BaseBarEventWithPerson {
    /**
     * Timestamp written by the closing cases of optionSelected, which spell out the same string
     * literally instead of using this constant. shouldShowAtMarket turns it into elapsed days and
     * hides the event while that count sits below tm, so renaming the key means editing every
     * literal as well.
     */
    public static final String EventTimerKey = "$CTB_Bar_Mission_Event_Timer";
    /**
     * Holds the same string that shouldShowAtMarket, CTB_Stage2_HegAccept and CTB_Stage2_12 spell
     * out literally. Those two cases store Boolean true when the entry is absent. While it reads
     * true, shouldShowAtMarket returns false at every market; once the entry exists with false,
     * the Stage4_Catch, Stage5 and player-market checks apply instead.
     */
    public static final String EventMissionStae3DataKey = "$CTB_Bar_Mission_Event_Stage3_data";
    /**
     * Namespace handed to CjyToolClass for every event-data read and write in this class, so the
     * stage, timer, ban set, payment amounts and mission flags all sit side by side under one key.
     * Changing it detaches this class from the data already stored under the old value.
     */
    public static final String EventDataKey = "$CTB_Bar_Mission_Event_Data";
    /**
     * Days after the EventTimerKey timestamp during which the event stays hidden;
     * shouldShowAtMarket checks elapsed days against it.
     * Re-rolled whenever the event ends through a closing case, right after the timer timestamp is
     * stored. The starting value of 3 only applies until the first such exit.
     */
    private float tm = 3f;
    /**
     * Lower bound of the hiding window in shouldShowAtMarket: the event stays hidden only while
     * npc_leave_delay < elapsed days < tm. At -1, any non-negative elapsed count clears that side
     * of the test, and the window check writes -1 back each time it hides the event.
     */
    private float npc_leave_delay = -1f;

    /**
     * Static read from the shared event store. It returns Object, so callers cast to the type they
     * stored: String for the stage, Long for the timer, Integer for payments, Boolean for flags,
     * and PersonAPI or PlanetAPI for saved references.
     */
    public static Object getEventData(String key) {
        return CjyToolClass.getEventData(key, EventDataKey);
    }

    /**
     * Static write counterpart. Values are boxed on the way in, so a later cast must match the
     * boxed type; for example, int payments are read back with (int) and long timestamps with
     * (Long).
     */
    public static void setEventData(String key, Object data1) {
        CjyToolClass.setEventData(key, data1, EventDataKey);
    }

    /**
     * Returns true only when the stage is unset or is not exactly CTB_Mission_Stage5, and the
     * memory of the person from getCharaAlpha holds $CTBMissionEventShowDelay stamped more than 60
     * days ago. addPromptAndOption refreshes that stamp each time it builds the prompt, and
     * CTB_TargetPlanet_Accept2 removes it. Example: a stamp at day 200 checked at day 261 gives 61
     * > 60, so true; checked at day 259 it gives false.
     */
    @Override
    public boolean isAlwaysShow() {

        if (getEventStage()==null||!getEventStage().contentEquals("CTB_Mission_Stage5")) {
            if(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().contains("$CTBMissionEventShowDelay"))
            {
              // getElapsedDaysSince yields fractional days, so 60.5 days already counts as more
              // than 60.
              float days =   Global.getSector().getClock().getElapsedDaysSince(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getLong("$CTBMissionEventShowDelay"));
              if(days>60f)
              {
                  return true;
              }
                // The stamp exists but is 60 days old or younger; without any stamp the method
                // also falls through to false below.
                return false;
            }
        }
        return false;
    }

    /**
     * Adds a faction id to the set that shouldShowAtMarket checks, creating the set on first use.
     * The creating call seeds pirates and ctb_rebel, and adds factionId only if the sector knows
     * that faction. Later calls add any non-null id to the stored set without that lookup. A null
     * id adds nothing in either branch.
     */
    public void addBanFaction(String factionId)
    {
        if(CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)==null)
        {
            Set<String> ban = new HashSet<>();
            ban.add(Factions.PIRATES);
            ban.add("ctb_rebel");
            // An unknown id is dropped on the creating call, so a mistyped id cannot enter the set
            // through this branch.
            if(factionId != null && Global.getSector().getFaction(factionId) != null)
                ban.add(factionId);
            CjyToolClass.setEventData(EventBanFactionKey,ban,EventDataKey);
            return;
        }
        // The set returned by getEventData is modified in place; nothing is written back with
        // setEventData afterwards.
        if(factionId != null)
            ((Set<String>)CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)).add(factionId);
        return;
    }

    /**
     * Removes a faction id from the banned set. When no set exists yet, it creates one holding
     * only pirates and returns, so that first call removes nothing. This seed lacks the ctb_rebel
     * entry that addBanFaction's seed includes, so whichever method runs first decides which seed
     * is stored.
     */
    public void removeBanFaction(String factionId)
    {
        if(CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)==null)
        {
            Set<String> ban = new HashSet<>();
            ban.add(Factions.PIRATES);
            CjyToolClass.setEventData(EventBanFactionKey,ban,EventDataKey);
            return;
        }
        // Removing an absent id, or passing null, leaves the set as it was.
        if(factionId != null)
            ((Set<String>)CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)).remove(factionId);
        return;
    }

    /**
     * Returns the banned-faction set. When none exists, it seeds and stores a set holding only
     * pirates, so shouldShowAtMarket can call contains on the result without a null check. No copy
     * is made here: the seeded set is returned as the same object just stored.
     */
    public Set<String> getBanFaction()
    {
        if(CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)==null)
        {
            Set<String> ban = new HashSet<>();
            ban.add(Factions.PIRATES);
            CjyToolClass.setEventData(EventBanFactionKey,ban,EventDataKey);
            return ban;
        }
        else
            return (Set<String>) CjyToolClass.getEventData(EventBanFactionKey,EventDataKey);

    }

    /**
     * Key of the stage string that drives every branch. Values stored here include CTB_Mission_
     * followed by Stage0, Stage0_again, Stage1, Stage1_NoPay, Stage1_Heg, Stage1_Tri, Stage2,
     * Stage2_A, Stage2_Heg, Stage3_Accept, Stage3_ReAccept, Stage3_Forget, Stage3_Wait,
     * Stage3_Heg, Stage4, Stage4_Heg, Stage4_Catch, Stage4_FirstMeetAlpha, Stage4_Stage3False and
     * Stage5. Many tests use contains, so a suffixed value also matches its bare stage; for
     * example, CTB_Mission_Stage3_Heg passes contains("CTB_Mission_Stage3").
     */
    public static final String EventStageKey = "$CTB_Bar_Mission_Event_State";
    /**
     * Key of the banned-faction set, read and seeded only through addBanFaction, removeBanFaction
     * and getBanFaction in this class.
     */
    public static final String EventBanFactionKey = "$CTB_Bar_Mission_Event_Ban_Faction";

    /**
     * Public and static, so the stage can be moved without an event instance. The string is stored
     * exactly as given, with no check against the known stage values.
     */
    public static void setEventStage(String stage)
    {
        setEventData(EventStageKey,stage);
    }

    /**
     * Returns null until regen stores CTB_Mission_Stage0. isAlwaysShow and regen's first test
     * handle that null, while the other callers call contains or contentEquals on the result
     * directly and so rely on regen having run first.
     */
    private String getEventStage()
    {
        return (String) getEventData(EventStageKey);
    }


    /**
     * Key of the person saved for the first meetings. regen stores the Stage0 pirate here and
     * later the first Hegemony contact, and reads it back while the stage contains
     * CTB_Mission_Stage0.
     */
    public static final String EventCustonPersonId = "$CTB_Bar_Mission_CustomPerson";
    /**
     * Boolean key marking an outstanding mission. CTB_Stage2_08_Heg and CTB_Stage2_12 write true
     * through the literal string and pass the same string to CTBBarMissionIntel. While it is true,
     * addPromptAndOption shows no option in Stage3, and the CTB_Stage3_01 Accept branch offers
     * only the give-up choice.
     */
    public static final String EventMissionActiveKey="$CTB_Bar_Mission_Active";

    /**
     * Option data for every dialog step. optionSelected clears the option panel before its switch,
     * so a constant without a case falls to default and leaves the player with no options. A new
     * value needs a case that adds at least one option, schedules a runner that adds one, or sets
     * done.
     */
    public enum OptionId {
        /**
         * Sent by init to build the opening page for the current stage.
         */
        CTB_MISSION_INIT,
        CTB_Stage0_01,
        CTB_Stage0_01A,
        CTB_Stage0_01_END,
        CTB_Stage0_01_LEAVE,
        CTB_Stage0_02,
        CTB_Stage0_02A,
        CTB_Stage0_02B,
        CTB_Stage0_03,
        CTB_Stage0_FINISH,
        /**
         * First step of the Stage1_Tri branch, reached from CTB_MISSION_INIT when regen rolled
         * that stage.
         */
        CTB_Stage1_01_Tri,
        CTB_Stage1_02_Tri,
        CTB_Stage1_02A_Tri,
        CTB_Stage1_02B_Tri,
        CTB_Stage1_02A_Tri_01,
        CTB_Stage1_02A_Tri_02,
        CTB_Stage1_02A_Tri_03,
        CTB_Stage1_02A_Tri_Accept,
        CTB_Stage1_02A_TriEnd,
        CTB_Stage1_02A_Tri_Refuse,
        CTB_Stage1_02A_Tri_Refuse_01,
        CTB_Stage1_02A_Tri_Refuse_02,
        CTB_Stage1_02B_Tri_A,
        CTB_Stage1_02B_Tri_A_01,
        CTB_Stage1_02B_Tri_A_02,
        CTB_Stage1_02B_Tri_A_03,
        CTB_Stage1_02B_Tri_B,
        CTB_Stage4_END,
        /**
         * First step of the Stage1_Heg branch, reached from CTB_MISSION_INIT when regen rolled
         * that stage.
         */
        CTB_Stage1_01_Heg,
        CTB_Stage1_02A_Heg,
        CTB_Stage1_02_Heg,
        CTB_Stage1_03_Heg,
        CTB_Stage1_03A_Heg,
        CTB_Stage2_01_Heg,
        CTB_Stage2_02_Heg,
        CTB_Stage2_BREAK,
        CTB_Stage2_03_Heg,
        CTB_Stage2_04_Heg,
        CTB_Stage2_05_Heg,
        CTB_Stage2_06_Heg,
        CTB_Stage2_07_Heg,
        CTB_Stage2_08_Heg,
        CTB_Stage2_HegAccept,
        CTB_Stage2_HegHold,
        CTB_Stage2_HegEnd,
        CTB_Stage1_00,
        CTB_Stage1_00A,
        CTB_Stage1_00B,
        CTB_Stage1_01A,
        CTB_Stage1_01,
        CTB_Stage1_BUY,
        CTB_Stage1_BUYA,
        CTB_Stage1_BUYA2,
        CTB_Stage1_BUY02,
        CTB_Stage1_BUY02A,
        CTB_Stage1_BUY02B,
        CTB_Stage1_BUY02C,
        CTB_Stage1_BUY02D,
        CTB_Stage1_BUY02E,
        CTB_Stage1_02,
        CTB_Stage1_03,
        CTB_Stage1_04,
        CTB_Stage1_END,
        CTB_Stage2_01,
        CTB_Stage2_02,
        CTB_Stage2_03,
        CTB_Stage2_04,
        CTB_Stage2_05,
        CTB_Stage2_06,
        CTB_Stage2_07,
        CTB_Stage2_08,
        CTB_Stage2_09,
        CTB_Stage2_10,
        CTB_Stage2_11,
        CTB_Stage2_12,
        CTB_Stage2_END,
        CTB_Stage3_01_Heg,
        CTB_Stage3_02_Heg,
        CTB_Stage3_03_Heg_AIFleet,
        CTB_Stage3_03_Heg_Prisoner,
        CTB_Stage3_03_Heg_Prisoner2,
        CTB_Stage3_03_Heg_Plant,
        CTB_Stage3_03_Heg_Plant2,
        CTB_Stage3_03_Heg,
        CTB_Stage3_04_Heg,
        CTB_Stage3_END_Heg,
        CTB_Stage3_01,
        CTB_Stage3_02,
        CTB_Stage3_02A,
        CTB_Stage3_02B,
        CTB_Stage3_03,
        CTB_Stage3_03A,
        CTB_Stage3_03B,
        CTB_Stage3_03C,
        CTB_Stage3_END,
        /**
         * Closes the dialog without stamping the timer or re-rolling tm, so afterwards only the
         * other checks in shouldShowAtMarket hold the event back.
         */
        CTB_StagePause,
        CTB_Stage4_Ex,
        CTB_Stage4_Ex2,
        CTB_Stage4_Ex2a,
        CTB_Stage4_01,
        CTB_Stage4_01_Heg,
        CTB_Stage4_01_Shop,
        CTB_Stage4_01_FirstMeetAlpha,
        CTB_Stage4_01_FirstMeetAlpha2,
        CTB_Stage4_02,
        CTB_Stage4_02a,
        CTB_Stage4_03_Good,
        CTB_Stage4_03_Good2,
        CTB_Stage4_03_Good3,
        CTB_Stage4_03_Good4,
        CTB_Stage4_03_BAD,
        CTB_Stage4_03_BAD2,
        CTB_Stage4_03_NoFuel,
        /**
         * The CTB_TargetPlanet steps form the long Stage4 conversation that ends through
         * CTB_TargetPlanet_Accept and CTB_TargetPlanet_Accept2.
         */
        CTB_TargetPlanet_01,
        CTB_TargetPlanet_02,
        CTB_TargetPlanet_AddIntel,
        CTB_TargetPlanet_03,
        CTB_TargetPlanet_03Told,
        CTB_TargetPlanet_04,
        CTB_TargetPlanet_05,
        CTB_TargetPlanet_06,
        CTB_TargetPlanet_07,
        CTB_TargetPlanet_08,
        CTB_TargetPlanet_09,
        CTB_TargetPlanet_10,
        CTB_TargetPlanet_11,
        CTB_TargetPlanet_12,
        CTB_TargetPlanet_13,
        CTB_TargetPlanet_14,
        CTB_TargetPlanet_15,
        CTB_TargetPlanet_16,
        CTB_TargetPlanet_17,
        CTB_TargetPlanet_17A,
        CTB_TargetPlanet_17B,
        CTB_TargetPlanet_18,
        CTB_TargetPlanet_19,
        CTB_TargetPlanet_20,
        CTB_TargetPlanet_21,
        CTB_TargetPlanet_22,
        CTB_TargetPlanet_23,
        CTB_TargetPlanet_24,
        CTB_TargetPlanet_25,
        CTB_TargetPlanet_26,
        CTB_TargetPlanet_27,
        CTB_TargetPlanet_28,
        CTB_TargetPlanet_29,
        CTB_TargetPlanet_30,
        CTB_TargetPlanet_31,
        CTB_TargetPlanet_31A,
        CTB_TargetPlanet_32,
        CTB_TargetPlanet_33,
        CTB_TargetPlanet_34,
        CTB_TargetPlanet_35,
        CTB_TargetPlanet_36,
        CTB_TargetPlanet_37,
        CTB_TargetPlanet_38,
        CTB_TargetPlanet_39,
        CTB_TargetPlanet_40,
        CTB_TargetPlanet_41,
        CTB_TargetPlanet_42,
        CTB_TargetPlanet_43,
        CTB_TargetPlanet_44,
        CTB_TargetPlanet_45,
        CTB_TargetPlanet_46,
        CTB_TargetPlanet_47,
        CTB_TargetPlanet_48,
        CTB_TargetPlanet_49,
        CTB_TargetPlanet_50,
        CTB_TargetPlanet_Accept,
        CTB_TargetPlanet_Accept2;
    }

	/**
	 * Character wrapper whose controller animates the portrait and whose addRel changes standing.
	 * regen sets it to the person from getCharaBeta for non-Hegemony Stage2, and to the one from
	 * getCharaAlpha for non-Hegemony Stage3 and for Stage4; several cases also swap it mid-dialog.
	 * Stage0, Stage1 and the Hegemony stages leave it untouched, so a case that calls it directly
	 * needs a path that set it first.
	 */
	public CTBEventPersonData mainperson;
	/**
	 * Second speaker, set from getCharaBeta in CTB_TargetPlanet_30 and CTB_Stage4_Ex.
	 * CTB_TargetPlanet_49 points it at mainperson when it is still null, as happens when the
	 * dev-mode shortcut jumps straight there.
	 */
	public CTBEventPersonData secondperson;

    /**
     * Checks run in this order, and the first that fails hides the event. First the base class
     * test, then the timer window npc_leave_delay < days < tm. Next the Stage3 data flag: when
     * present, it hides the event if true, in Stage4_Catch or Stage5, or in any Stage4 stage at a
     * player-faction market. Last comes the banned-faction set. Example: timer stamped on day 50
     * with tm = 12 hides the event on day 55 (5 days) and passes it on day 63 (13 days).
     */
    @Override
    public boolean shouldShowAtMarket(MarketAPI market)
	{
        if (!super.shouldShowAtMarket(market)) {
            return false;
        } else if(getEventData(EventTimerKey)!=null){
            // The cast to Long matches the boxed long that the closing cases store from
            // getTimestamp.
            float days = Global.getSector().getClock().getElapsedDaysSince((Long)getEventData(EventTimerKey));
            // Both bounds are strict, so at exactly tm days the timer no longer holds the event
            // back.
            if (days < tm && days > npc_leave_delay) {
                npc_leave_delay = -1f;
                //对话已经完成了状态还没有改变
                if(getEventStage().contentEquals("CTB_Mission_Stage3_Wait"))
                {
                   // A Stage3_Wait stage seen inside the hidden window becomes Stage3_ReAccept.
                   // The next CTB_Stage3_01 then takes its ReAccept branch, where coming back
                   // without the ship leads to CTB_Mission_Stage4_Stage3False.
                   setEventStage("CTB_Mission_Stage3_ReAccept");
                }
                return false;
            }
        }
        //如果正在潜入，那么所有流程停止生成
        if(getEventData("$CTB_Bar_Mission_Event_Stage3_data")!=null)
        {

            // Both cases here that write this entry store true, and while it reads true the event
            // is hidden at every market. The remaining tests below run only when the stored value
            // is false.
            if((Boolean) getEventData("$CTB_Bar_Mission_Event_Stage3_data")) {
                return false;
            }
            if(getEventStage().contains("CTB_Mission_Stage4_Catch")||getEventStage().contains("CTB_Mission_Stage5")){
                return false;
            }
            // Stage4 variants such as Stage4, Stage4_Heg, Stage4_FirstMeetAlpha and
            // Stage4_Stage3False stay away from markets owned by the player faction; Stage4_Catch
            // has already returned above.
            if(getEventStage().contains("CTB_Mission_Stage4")&&market.getFaction()== Global.getSector().getFaction(Factions.PLAYER)
            ){
                return false;
            }
        }
        //对潜入关注的势力不会生成
        if(getBanFaction().contains(market.getFactionId()))
        {
            // Banned factions are checked last, so a banned market stays hidden whatever the
            // stage. Pirates are in the set from its first creation.
            return false;
        }
       return true;
	}

    /**
     * Chooses the person and, in Stage1, the branch for the coming visit; addPromptAndOption calls
     * it before building the prompt. The first call seeds CTB_Mission_Stage0 with a new male
     * pirate. After that, the stage prefix decides: Stage0 reuses the saved pirate, and Stage1
     * rolls between the Hegemony and independent branches. Stage2 and Stage3 use the saved
     * Hegemony contact on their _Heg stages and a named character otherwise, and Stage4 uses the
     * person from getCharaAlpha. Any other stage only makes sure EventMissionActiveKey exists.
     */
    @Override
    protected void regen(MarketAPI market) {
        if(getEventStage()==null)
        {
            setEventStage("CTB_Mission_Stage0");
            // Gender.MALE fixes the pirate's gender; rank and post both start as Ranks.UNKNOWN.
            person = Global.getSector().getFaction(Factions.PIRATES).createRandomPerson(FullName.Gender.MALE);
            person.setRankId(Ranks.UNKNOWN);
            person.setPostId(Ranks.UNKNOWN);
            setEventData(EventCustonPersonId,person);
            // Saved a second time under $CTB_Mission_PirateFirst because CTB_Stage2_12 later makes
            // this person the captain and commander of the mission fleet. By then, a Hegemony
            // contact may have replaced the entry under EventCustonPersonId.
            setEventData("$CTB_Mission_PirateFirst",person);
        }
        // $CTB_Int_Charas in sector memory marks that the character picker exists;
        // creatCharasPicker builds it when the key is missing, before any getChara call below.
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTB_Int_Charas")==null) {
            CjyToolClass.creatCharasPicker();
        }
        // The random stream is rebuilt only when the market changes. Seeding with seed plus the
        // market id hash gives each market its own repeatable sequence.
        if (this.market != market) {
            this.market = market;
            this.random = new Random(seed + market.getId().hashCode());
        }
         // Both CTB_Mission_Stage0 and CTB_Mission_Stage0_again match here, so the same saved
         // pirate returns on later visits.
         if(getEventStage().contains("CTB_Mission_Stage0"))
        {
            person = (PersonAPI) getEventData(EventCustonPersonId);
            return;
        }
        if(getEventStage().contains("CTB_Mission_Stage1"))
        {
            // ExerelinStart is a Boolean stored elsewhere in event data; a missing entry counts as
            // false.
            boolean isExerelinStart ;
            if(getEventData("ExerelinStart")==null)
            {isExerelinStart=false;}
            else {isExerelinStart=(Boolean) getEventData("ExerelinStart");}
            boolean isHeg = false;
            // A Hegemony-owned market takes the Hegemony branch without a roll.
            if(market.getFaction().getId().equals(Factions.HEGEMONY)){
                isHeg=true;
            }
            else{
                // better standing with the Hegemony raises the chance of its branch
                float rel = market.getFaction().getRelationship(Factions.HEGEMONY) + 1f;
                // Relationship values run from -1 to 1, so (rel + 1) * 0.5 maps them to a
                // probability from 0 to 1. For example, -0.4 gives 0.3 and 0.5 gives 0.75.
                rel *=0.5f;
                // Math.random is used here, not the seeded random field, so the roll can differ
                // between calls even at the same market.
                if (Math.random() < rel) {
                    isHeg=true;
                    }
                }
            // Both results still contain CTB_Mission_Stage1, so a later regen while the stage is
            // unchanged rolls again and may swap the branch and the person.
            if(isExerelinStart || isHeg) //大法任务
            {
                setEventStage("CTB_Mission_Stage1_Heg");
                // The Hegemony contact uses the faction's default gender choice. It is stored both
                // as the current custom person and under $CTB_Mission_HegFirst, which the
                // Stage2_Heg and Stage3_Heg visits read back.
                person = Global.getSector().getFaction(Factions.HEGEMONY).createRandomPerson();
                person.setRankId(Ranks.UNKNOWN);
                person.setPostId(Ranks.UNKNOWN);
                setEventData(EventCustonPersonId,person);
                setEventData("$CTB_Mission_HegFirst",person);
                return;
            }
            else{
                setEventStage("CTB_Mission_Stage1_Tri");
                // The independent buyer is not written to event data, so no later stage can read
                // this person back.
                person =Global.getSector().getFaction("independent").createRandomPerson(FullName.Gender.MALE);
                person.setRankId(Ranks.POST_MERCENARY);
                person.setPostId(Ranks.UNKNOWN);
                return;
            }
        }
        if(getEventStage().contains("CTB_Mission_Stage2"))
        {
            // Only the exact CTB_Mission_Stage2_Heg takes the Hegemony path; CTB_Mission_Stage2
            // and CTB_Mission_Stage2_A fall to the getCharaBeta branch.
            if(getEventStage().contentEquals("CTB_Mission_Stage2_Heg")){
                //先存人，然后用
                if(getEventData("$CTB_Mission_HegFirst")==null)
                {
                    // Creates and stores a Hegemony contact when none was saved, for instance when
                    // the stage was set without passing through Stage1_Heg.
                    person = Global.getSector().getFaction(Factions.HEGEMONY).createRandomPerson();
                    person.setRankId(Ranks.UNKNOWN);
                    person.setPostId(Ranks.UNKNOWN);
                    setEventData(EventCustonPersonId,person);
                    setEventData("$CTB_Mission_HegFirst",person);
                }
                person = (PersonAPI) getEventData("$CTB_Mission_HegFirst");
                return;
            }else{
                mainperson=CjyToolClass.getCharaBeta();
                person = mainperson.getPerson();
                return;
            }
        }

        // Stage3_Heg reuses the saved Hegemony contact, created with Gender.ANY if missing.
        // Stage3_Accept, Stage3_ReAccept, Stage3_Forget and Stage3_Wait show the person from
        // getCharaAlpha.
        if(getEventStage().contains("CTB_Mission_Stage3"))
        {  if(getEventStage().contentEquals("CTB_Mission_Stage3_Heg")) {
            if(getEventData("$CTB_Mission_HegFirst")==null)
            {
                person = Global.getSector().getFaction(Factions.HEGEMONY).createRandomPerson(FullName.Gender.ANY);
                person.setRankId(Ranks.UNKNOWN);
                person.setPostId(Ranks.UNKNOWN);
                setEventData(EventCustonPersonId,person);
                setEventData("$CTB_Mission_HegFirst",person);
            }
            person = (PersonAPI) getEventData("$CTB_Mission_HegFirst");
                return;
            }
            else{
                mainperson=CjyToolClass.getCharaAlpha();
                person = mainperson.getPerson();
                return;
            }
        }

        if(getEventStage().contains("CTB_Mission_Stage4"))
        {
            // Every Stage4 variant, Stage4_Heg and Stage4_Catch included, shows the person from
            // getCharaAlpha.
            mainperson=CjyToolClass.getCharaAlpha();
            person = mainperson.getPerson();
            return;
        }
        // Reached only when no prefix above matched, such as CTB_Mission_Stage5. It seeds
        // EventMissionActiveKey with false so later Boolean casts of it find a value.
        if((Boolean)getEventData(EventMissionActiveKey)==null)
        {setEventData(EventMissionActiveKey, false);}

    }
    /**
     * Builds the bar prompt and the single option that opens this event. regen runs first so the
     * person and stage match this market. The stamp behind isAlwaysShow's 60-day count is then
     * refreshed. The text key and option label depend on the stage prefix.
     */
    @Override
    public void addPromptAndOption(final InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());

        TextPanelAPI text =dialog.getTextPanel();
        // Stamped on every prompt, including a Stage3 visit that returns below without adding an
        // option.
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBMissionEventShowDelay",Global.getSector().getClock().getTimestamp());
         CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        if(getEventStage().contains("CTB_Mission_Stage0"))
        {
            // Stage0_again is a returning visit after CTB_Stage0_01_LEAVE. The first visit also
            // shows the pirate as independent.
            if(getEventStage().contains("CTB_Mission_Stage0_again"))
            {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_01",false));
            }
           else
            {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_02",false));
                // Shown as independent until CTB_Stage0_03 moves the same person into the pirate
                // faction.
                person.setFaction("independent");
            }

            // The option carries this event as its data, so choosing it opens this event's dialog
            // through init.
            dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_03",false),this);
        }
        else if(getEventStage().contains("CTB_Mission_Stage1")) {
            //未开始
            text.addPara( textManager.GenerateRandomTexts("Mission_addPromptAndOption_04",false));
            dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_05",false), this);
            if(getEventStage().equals("CTB_Mission_Stage1")){mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);}
        }
        else if(getEventStage().contains("CTB_Mission_Stage2"))
        {
            if(getEventStage().equals("CTB_Mission_Stage2_Heg"))
            {
                // The prompt wraps the contact's pronoun between two text keys, so the sentence
                // follows the Hegemony contact's gender.
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_06",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_addPromptAndOption_07",false));
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_08",false), this);
            }else{
               text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_09",false));
                mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.HAPPY);
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_10",false), this);
            }
        }
        else if(getEventStage().contains("CTB_Mission_Stage3")) {

            // While a Stage3 mission is active, the method returns after the stamp above, so the
            // bar shows no entry point for this event.
            if((Boolean) getEventData(EventMissionActiveKey)) {
                //正在潜入
                return;
            }
            if(getEventStage().equals("CTB_Mission_Stage3_Heg"))
            {
                //未开始
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_11",false)+person.getNameString()+textManager.GenerateRandomTexts("Mission_addPromptAndOption_12",false));
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_13",false), this);
            }else{
                //未开始
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_14",false));
                dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_15",false), this);
                mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);
            }

        }
        else if(getEventStage().contains("CTB_Mission_Stage4"))
        {
            // Stage4_FirstMeetAlpha and Stage4_Heg share option label key 18; the other Stage4
            // values, Stage4_Stage3False included, use text key 19 and label key 20.
            if(getEventStage().contentEquals("CTB_Mission_Stage4_FirstMeetAlpha"))
            {
                text.addPara( textManager.GenerateRandomTexts("Mission_addPromptAndOption_16",false));
                dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_18",false), this);
            }
            else if(getEventStage().contentEquals("CTB_Mission_Stage4_Heg")){
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_17",false));
                dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_18",false), this);
            }
            else {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_19",false));
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_20",false), this);
            }
        }
    }

    /**
     * Resets done so a reopened event can close again, shows the current person's portrait, then
     * feeds CTB_MISSION_INIT to optionSelected. The opening page therefore comes from the same
     * switch as every later step.
     */
    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap)
	{
        super.init(dialog, memoryMap);
        done = false;
        dialog.getVisualPanel().showPersonInfo(this.person, true, true);
        optionSelected(null, OptionId.CTB_MISSION_INIT);
	}

	
	// Drives the mission dialogue: each option updates the text, the options and the mission state.
	public void optionSelected(String optionText, Object optionData) {
		// Only OptionId values are handled; any other option data returns before anything is
		// cleared or drawn.
		if (!(optionData instanceof OptionId))return;
    	if(mainperson!=null)mainperson.checkRel();
		// Speaker prefixes are the first name followed by a colon. They are computed once on
		// entry, so a case that swaps mainperson or sets secondperson still prints the old prefix
		// until the next option.
		String MainSaid = "";
		if(mainperson!= null)  MainSaid = mainperson.getPerson().getName().getFirst()+": ";
		String SecondSaid = "";
		if(secondperson!= null)  SecondSaid = secondperson.getPerson().getName().getFirst()+": ";

		OptionId option = (OptionId)optionData;
		 // ExerelinStart comes from event data written elsewhere; when absent, the non-Exerelin
		 // text and routes are used.
		 boolean isExerelinStart = (getEventData("ExerelinStart")==null)?false:(boolean)getEventData("ExerelinStart");

		 OptionPanelAPI options = dialog.getOptionPanel();
		 TextPanelAPI text= dialog.getTextPanel();
		 // Every case starts from an empty option panel. Cases that add options only from delayed
		 // runners leave the panel empty until those runners fire.
		 options.clearOptions();
		// Player level scales the payments in CTB_Stage2_08_Heg and CTB_Stage2_11 and the mission
		// fleet sizes.
		int level = Global.getSector().getPlayerPerson().getStats().getLevel();
		CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
		// Credits are truncated to int for the affordability checks in Stage0.
		int credits = (int) Global.getSector().getPlayerFleet().getCargo().getCredits().get();
		CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
		switch (option) {
		// Opening page. It picks the text and first real option from the stage, using the same
		// prefix rules as regen.
		case CTB_MISSION_INIT:
			if(getEventStage().contains("CTB_Mission_Stage0")) {
				if(getEventStage().contentEquals("CTB_Mission_Stage0_again")){
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_001",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_002",false), OptionId.CTB_Stage0_01A);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_003",false), OptionId.CTB_Stage0_01_LEAVE);
					
				}else {
					// The first visit sets the Stage0 base price of 40000. CTB_Stage0_01 stores it
					// again, and the Stage1 haggling cases multiply it later.
					setEventData("CTB_Mission_Data_needpay", 40000);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_004",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_005",false), OptionId.CTB_Stage0_01);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_006",false), OptionId.CTB_Stage0_01_END);
				}
			}
			else if(getEventStage().contains("CTB_Mission_Stage1")) {
				if(getEventStage().contentEquals("CTB_Mission_Stage1_Heg")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_007",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_008",false), OptionId.CTB_Stage1_01_Heg);
				}
				else if(getEventStage().contentEquals("CTB_Mission_Stage1_Tri")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_381",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_010",false), OptionId.CTB_Stage1_01_Tri);
				}
				else {
					mainperson.getController().Action_Speak(null, null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_009",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_010",false), OptionId.CTB_Stage1_01);
				}
			}else if(getEventStage().contains("CTB_Mission_Stage2")) {
				if(getEventStage().contentEquals("CTB_Mission_Stage2_Heg")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_011",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_012",false), OptionId.CTB_Stage2_01_Heg);
					
				}
				else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_013",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_01);
				}
			}else if(getEventStage().contains("CTB_Mission_Stage3")) {
				
				if(getEventStage().contentEquals("CTB_Mission_Stage3_Heg")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_014",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_015",false), OptionId.CTB_Stage3_01_Heg);
				}else  {
					if(isExerelinStart) {
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_016",false));
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_017",false), OptionId.CTB_Stage3_01);
					}
					else{
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_018",false));
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage3_01);
					}
				}
				
			}else if(getEventStage().contains("CTB_Mission_Stage4")) {
				// Stage4 variants share this opening text and differ in the first option.
				// Stage4_FirstMeetAlpha, Stage4_Shop and Stage4_Heg jump to their own
				// CTB_Stage4_01 variant, and Stage4_Stage3False shares CTB_Stage4_01_Shop. Plain
				// Stage4 goes to CTB_Stage4_Ex on an Exerelin start and to CTB_Stage4_01
				// otherwise.
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_016",false));
				if(getEventStage().contentEquals("CTB_Mission_Stage4_FirstMeetAlpha")) {
					mainperson.getController().Action_Speak(CharaFelling.SMILE, null, true);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage4_01_FirstMeetAlpha);
					}
				else if(getEventStage().contentEquals("CTB_Mission_Stage4_Shop")) {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, true);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage4_01_Shop);
					}
				else if(getEventStage().contentEquals("CTB_Mission_Stage4_Heg")) {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, true);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage4_01_Heg);
				}
				else if(getEventStage().contentEquals("CTB_Mission_Stage4_Stage3False")) {
					mainperson.getController().Action_Speak(CharaFelling.SMILE,  null, true);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage4_01_Shop);
				}
				else{
					mainperson.getController().Action_Speak(CharaFelling.SMILE,  null, true);
					if(isExerelinStart)
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_020",false), OptionId.CTB_Stage4_Ex);
					else	
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_019",false), OptionId.CTB_Stage4_01);

				}
			}
			break;
		// Price page. With needpay at 40000, the full offer costs 40000 + 100000 = 140000. More
		// than 140000 credits adds the CTB_Stage0_02 purchase. CTB_Stage0_02A is always added,
		// labelled with key 025 above 40000 credits and key 026 otherwise. Example: 100000 credits
		// shows only CTB_Stage0_02A, under key 025.
		case CTB_Stage0_01:
			setEventData("CTB_Mission_Data_needpay", 40000);
			text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_021",false) + (int) getEventData("CTB_Mission_Data_needpay") + textManager.GenerateRandomTexts("Mission_optionSelected_022",false) + ((int) getEventData("CTB_Mission_Data_needpay") + 100000)+textManager.GenerateRandomTexts("Mission_optionSelected_023",false));
			if(credits > (int) getEventData("CTB_Mission_Data_needpay") + 100000) {
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_024",false), OptionId.CTB_Stage0_02);
			} 
			if(credits > (int) getEventData("CTB_Mission_Data_needpay")) {
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_025",false), OptionId.CTB_Stage0_02A);
			} else {
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_026",false), OptionId.CTB_Stage0_02A);
			}
			break;
		// Returning visit. Above 140000 credits only the purchase is offered; otherwise
		// CTB_Stage0_02A and CTB_Stage0_02B appear. The price read here was stored on the first
		// visit's CTB_MISSION_INIT.
		case CTB_Stage0_01A:
			text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_027",false));
			if(credits > (int) getEventData("CTB_Mission_Data_needpay") + 100000) {
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_028",false) + ((int) getEventData("CTB_Mission_Data_needpay") + 100000)+textManager.GenerateRandomTexts("Mission_optionSelected_029",false), OptionId.CTB_Stage0_02);
			} else {
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_030",false), OptionId.CTB_Stage0_02A);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_031",false), OptionId.CTB_Stage0_02B);
			}
			break;
		case CTB_Stage0_01_END:
			text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_032",false));
			options.addOption(textManager.GenerateRandomTexts("Common_String_Leave",false), OptionId.CTB_Stage0_01_LEAVE);
			break;
		// Declining leaves for now. It stamps the timer and rolls tm = (int)(3 + r * 18) for r in
		// [0, 1), giving whole days 3 to 20. It also marks Stage0_again so the next visit opens on
		// the shorter returning page.
		case CTB_Stage0_01_LEAVE:
			noContinue = true;
			done = true;
			setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
			tm = (int) (3 + Math.random() * (3 * 6));
			setEventStage("CTB_Mission_Stage0_again");
			break;
		// Charges needpay + 100000 by passing the negated amount to addCreditstoPlayer; with the
		// stored 40000, the player pays 140000.
		case CTB_Stage0_02:
			CjyToolClass.addCreditstoPlayer(((int) getEventData("CTB_Mission_Data_needpay") + 100000) * -1,cargo,text);
			text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_033",false));
			options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage0_03);
			break;
			// Continues to the hand-over without taking any credits.
			case CTB_Stage0_02A:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_035",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage0_03);
				break;
			case CTB_Stage0_02B:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_036",false));
				setEventStage("CTB_Mission_Stage1_NoPay");
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage0_03);
				break;
			// Hand-over: adds one ctb_package2 and one story point, moves the pirate into the
			// pirate faction, and advances to CTB_Mission_Stage1, whose next regen rolls the
			// Hegemony or independent branch.
			case CTB_Stage0_03:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_034",false));
				text.addImage(Global.getSettings().getSpecialItemSpec("ctb_package2").getIconName());
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				person.setFaction(Factions.PIRATES);
				cargo.addSpecial(new SpecialItemData("ctb_package2", null), 1);
				setEventStage("CTB_Mission_Stage1");
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage0_FINISH);
				break;
			// Closes the dialog. Dev mode shortens the wait to 1 day; otherwise tm is 3 to 20
			// days, as in CTB_Stage0_01_LEAVE.
			case CTB_Stage0_FINISH:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (3 + Math.random() * (3 * 6));
				}
			break;
			// A single continue option keeps the opening line on screen before the scripted scene
			// of CTB_Stage1_02_Tri.
			case CTB_Stage1_01_Tri:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_382",false));
				options.addOption("...", OptionId.CTB_Stage1_02_Tri);
				break;
			// The options are added disabled, and the runner with delay 17 enables them after the
			// runners with delays 4 to 15 have added their lines and shown the second person.
			// Holding ctb_package2 decides which options exist: without it only
			// CTB_Stage1_02B_Tri, with it CTB_Stage1_02A_Tri as well.
			case CTB_Stage1_02_Tri: {
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_383",false));
				options.clearOptions();
				if(cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_391",false), OptionId.CTB_Stage1_02B_Tri,
							textManager.GenerateRandomTexts("Mission_optionSelected_426",false));
					options.setEnabled(OptionId.CTB_Stage1_02B_Tri, false);
				}else {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_390",false), OptionId.CTB_Stage1_02A_Tri,Misc.getStoryOptionColor(),
							textManager.GenerateRandomTexts("Mission_optionSelected_427",false));
					options.setEnabled(OptionId.CTB_Stage1_02A_Tri, false);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_391",false), OptionId.CTB_Stage1_02B_Tri,Misc.getNegativeHighlightColor(),
							textManager.GenerateRandomTexts("Mission_optionSelected_426",false));
					options.setEnabled(OptionId.CTB_Stage1_02B_Tri, false);
				}
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 4f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_384",false));
					}
					public boolean stop() {return false;}})
				);
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_385",false));
					}
					public boolean stop() {return false;}})
				);
				// Created once, outside the runners, so the runners with delays 6 and 15 refer to
				// the same person.
				PersonAPI secondPerson = Global.getSector().getFaction(Factions.INDEPENDENT).createRandomPerson(FullName.Gender.MALE);
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 6f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						dialog.getVisualPanel().showSecondPerson(secondPerson);
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_386",false));
					}
					public boolean stop() {return false;}})
				);
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 10f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_387",false));
					}
					public boolean stop() {return false;}})
				);
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 15f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_388",false)+secondPerson.getName().getFirst()+textManager.GenerateRandomTexts("Mission_optionSelected_389",false));
					}
					public boolean stop() {return false;}})
				);
				// Rechecks the cargo when it fires rather than using the earlier result, so the
				// package count at that moment decides which options become clickable.
				CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 17f, new CTBBarShopEvent.dealyAction() {
					public void doAction(InteractionDialogAPI dialog) {
						if(cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
							options.setEnabled(OptionId.CTB_Stage1_02B_Tri, true);
						}else {
							options.setEnabled(OptionId.CTB_Stage1_02A_Tri, true);
							options.setEnabled(OptionId.CTB_Stage1_02B_Tri, true);
						}
					}
					public boolean stop() {return false;}})
				);
				break;
			}
				// Clears the panel and, after delay 3, prints the offer with 50000 and 30000
				// highlighted and adds the single option onward.
				case CTB_Stage1_02A_Tri:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_392",false));
					options.clearOptions();
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_393",false),Misc.getTextColor(),Misc.getTextColor(),"50000","30000");
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_394",false), OptionId.CTB_Stage1_02A_Tri_01,
									textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
						}
						public boolean stop() {return false;}})
					);
					break;
				// Gives up the package for one story point: one ctb_package2 is removed and the
				// loss is shown with its icon.
				case CTB_Stage1_02A_Tri_01:
					Global.getSector().getPlayerStats().addStoryPoints(1, text, false);
					cargo.removeItems(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null), 1);
					text.addImage(Global.getSettings().getSpecialItemSpec("ctb_package2").getIconName());
					AddRemoveCommodity.addItemLossText(new SpecialItemData("ctb_package2", null), 1, text);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_395",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_396",false), OptionId.CTB_Stage1_02A_Tri_02);
					break;
					
				// The buyer leaves at delay 8, when the second portrait is hidden and the next
				// option appears.
				case CTB_Stage1_02A_Tri_02:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_397",false),Misc.getTextColor(),Misc.getTextColor(),person.getName().getFirst());
					options.clearOptions();
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 8f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideSecondPerson();
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_398",false));
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_399",false), OptionId.CTB_Stage1_02A_Tri_03);
						}
						public boolean stop() {return false;}})
					);
					break;
					
				// Two endings: CTB_Stage1_02A_Tri_Refuse in the story colour with tooltip key 427,
				// and CTB_Stage1_02A_Tri_Accept in the negative colour with tooltip key 426.
				case CTB_Stage1_02A_Tri_03:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_400",false),Misc.getTextColor(),Misc.getTextColor(),"300");
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_401",false), OptionId.CTB_Stage1_02A_Tri_Refuse,Misc.getStoryOptionColor(),
							textManager.GenerateRandomTexts("Mission_optionSelected_427",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_402",false), OptionId.CTB_Stage1_02A_Tri_Accept,Misc.getNegativeHighlightColor(),
							textManager.GenerateRandomTexts("Mission_optionSelected_426",false));
					break;
				// Accepting pays 300 credits and teaches the factions in addBPToVanillaFactions
				// their blueprints before CTB_Stage1_02A_TriEnd closes the event.
				case CTB_Stage1_02A_Tri_Accept:
					CjyToolClass.addCreditstoPlayer(300,cargo,text);
					addBPToVanillaFactions();
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_403",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage1_02A_TriEnd);
					break;
				// Refusing stages a hand-off. At delay 3 the first portrait hides. At delay 5,
				// mainperson and person become the person from getCharaBeta and her portrait
				// appears with a queue of pant animations; only then is the next option added.
				case CTB_Stage1_02A_Tri_Refuse:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_404",false),Misc.getTextColor(),Misc.getTextColor(),"100000");
					options.clearOptions();
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_405",false));
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideFirstPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							mainperson = CjyToolClass.getCharaBeta();
							person = mainperson.getPerson();
							mainperson.getController().setFelling(CharaFelling.TIRED);
							mainperson.getController().Action_Custom_ActionId(null, null, true, "pant");
							mainperson.getController().Action_Speak(null, null, false);
							mainperson.getController().Action_Speak(null, null, false);
							// Twenty long pant actions are queued after the short one, so the
							// animation runs on while the player reads.
							for(int i =0 ; i<20 ;i++)mainperson.getController().Action_Custom_ActionId(null, null, false, "pantLong");
							dialog.getVisualPanel().showPersonInfo(person,true);
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_406",false),Misc.getTextColor(),Misc.getTextColor(),"100000");
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_407",false), OptionId.CTB_Stage1_02A_Tri_Refuse_01);
						}
						public boolean stop() {return false;}})
					);
					break;
					
				// Pays 100000 credits and raises mainperson's standing by 0.05.
				case CTB_Stage1_02A_Tri_Refuse_01:
					mainperson.getController().Action_Custom_ActionId(null, null, true, "sigh");
					mainperson.getController().Action_Speak(null, null, false);
					mainperson.getController().Action_Speak(null, null, false);
					mainperson.getController().Action_Blink(null, null, false);
					mainperson.getController().Action_Speak(null, null, false);
					mainperson.getController().Action_Speak(null, null, false);
					CjyToolClass.addCreditstoPlayer(100000,cargo,text);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_408",false));
					mainperson.addRel(0.05f, text,false);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_409",false), OptionId.CTB_Stage1_02A_Tri_Refuse_02);
					break;
					
				// The stage moves to CTB_Mission_Stage2 inside the delay-5 runner, so it changes
				// only when that runner fires.
				case CTB_Stage1_02A_Tri_Refuse_02:
					mainperson.getController().Action_Speak(null, null, true);
					mainperson.getController().Action_Blink(null, null, false);
					mainperson.getController().Action_Speak(null, null, false);
					options.clearOptions();
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_410",false),Misc.getTextColor(),Misc.getHighlightColor(),Global.getSector().getPlayerPerson().getNameString());
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_411",false));
							dialog.getVisualPanel().hideFirstPerson();
							setEventStage("CTB_Mission_Stage2");
							options.addOption("....", OptionId.CTB_Stage1_END);
						}
						public boolean stop() {return false;}})
					);
					break;
				case CTB_Stage1_02B_Tri:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_412",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_413",false), OptionId.CTB_Stage1_02B_Tri_A);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_414",false), OptionId.CTB_Stage1_02B_Tri_B);
					break;
				// mainperson becomes the person from getCharaBeta before the runners are created,
				// so the runners at delays 4.5 and 15 act on her. The scene shows her as third
				// person, hides the portraits, plays two crush sounds at delays 7 and 8.5, then
				// redraws her angry and offers two replies.
				case CTB_Stage1_02B_Tri_A:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_415",false));
					mainperson = CjyToolClass.getCharaBeta();
					options.clearOptions();
					mainperson.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, CharaFelling.ANGRY, true, "_ghost", 120);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 4.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().showThirdPerson(mainperson.getPerson());
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 6f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_417",false));
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 7f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideThirdPerson();
							dialog.getVisualPanel().hideSecondPerson();
							text.addPara("**",Color.red);
							Global.getSoundPlayer().playUISound("ctb_crush", 1, 1);
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 8.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideFirstPerson();
							text.addPara("**",Color.red);
							Global.getSoundPlayer().playUISound("ctb_crush_glass", 1, 1);
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_418",false));
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 15f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							mainperson.getController().setFelling(CharaFelling.ANGRY);
							mainperson.getController().Action_Blink(null, null, true);
							dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(),true);
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_419",false));
							options.addOption(".....", OptionId.CTB_Stage1_02B_Tri_A_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_420",false), OptionId.CTB_Stage1_02B_Tri_A_01);
						}
						public boolean stop() {return false;}})
					);
					break;
					
				// Both replies print their own line and then pass CTB_Stage1_02B_Tri_A_03 to the
				// dialog's plugin, the same entry a click uses, so the shared ending starts
				// without another click.
				case CTB_Stage1_02B_Tri_A_01:
					mainperson.getController().Action_Speak(null, null, true);
					mainperson.getController().Action_Speak(null, null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_421",false),Misc.getTextColor(),Misc.getTextColor(),person.getName().getFirst());
					dialog.getPlugin().optionSelected("", OptionId.CTB_Stage1_02B_Tri_A_03);
					break;
				case CTB_Stage1_02B_Tri_A_02:
					mainperson.getController().Action_Speak(null, null, true);
					mainperson.getController().Action_Speak(null, null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_422",false),Misc.getTextColor(),Misc.getTextColor(),person.getName().getFirst());
					dialog.getPlugin().optionSelected("", OptionId.CTB_Stage1_02B_Tri_A_03);
					break;
				// Shared ending timeline. Three unnamed officers from genOfficerWithNoName appear
				// and vanish between delays 3.5 and 6.5. mainperson becomes the person from
				// getCharaAlpha at delay 9. At delay 17, the player gets 500 credits and an End
				// option leading to CTB_Stage1_02A_TriEnd.
				case CTB_Stage1_02B_Tri_A_03:
					options.clearOptions();
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 2.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideFirstPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 3.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().showPersonInfo(CTB_BetaSpecialAction.genOfficerWithNoName("steady",1),true);
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().showSecondPerson(CTB_BetaSpecialAction.genOfficerWithNoName("steady",1));
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 5.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().showThirdPerson(CTB_BetaSpecialAction.genOfficerWithNoName("steady",1));
							dialog.getVisualPanel().hideFirstPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 6f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideSecondPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 6.5f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideThirdPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 9f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							mainperson = CjyToolClass.getCharaAlpha();
							dialog.getVisualPanel().showPersonInfo(mainperson.getPerson(),true);
							mainperson.getController().setFelling(CharaFelling.SAD2);
							mainperson.getController().Action_HoldOneFrame(CharaFelling.SAD2, CharaFelling.SAD2, true ,"_laugh2",30 );
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 11f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							mainperson.getController().Action_Speak(CharaFelling.SAD2, CharaFelling.SAD2, true);
							mainperson.getController().Action_Speak(CharaFelling.SAD2, CharaFelling.SAD2, true);
							mainperson.getController().Action_Speak(CharaFelling.SAD2, CharaFelling.SAD2, true);
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_423",false));				
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 13f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideFirstPerson();
						}
						public boolean stop() {return false;}})
					);
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 17f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_424",false));
							CjyToolClass.addCreditstoPlayer(500,cargo,text);
							text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_425",false),Misc.getHighlightColor());
							options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage1_02A_TriEnd);
						}
						public boolean stop() {return false;}})
					);
					break; 
				// Declining both ways hides both portraits after delay 4 and offers only the End
				// option to CTB_Stage1_02A_TriEnd.
				case CTB_Stage1_02B_Tri_B:
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_416",false),Misc.getTextColor(),Misc.getTextColor(),person.getName().getFirst());
					options.clearOptions();
					CTBObjRunner.getInstance().addRunner(new CTBBarShopEvent.doSomethingAfterDelay(dialog, 4f, new CTBBarShopEvent.dealyAction() {
						public void doAction(InteractionDialogAPI dialog) {
							dialog.getVisualPanel().hideFirstPerson();
							dialog.getVisualPanel().hideSecondPerson();
							options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage1_02A_TriEnd);
						}
						public boolean stop() {return false;}})
					);
					break;
				// Ends the independent branch by setting Stage5 at once, so isAlwaysShow returns
				// false from here on. The station build waits in a runner for 360 in-game days, or
				// 1 in dev mode.
				case CTB_Stage1_02A_TriEnd:
					setEventStage("CTB_Mission_Stage5");
					// After the delay in days, build the NPC station and move the characters to the trader faction.
					CTBObjRunner.getInstance().addRunner(new CTBObjRunner.CTBRunner() {
						// Days are summed from frame amounts with convertToDays, so the count
						// grows only while the runner receives advance calls.
						float days = 0f;
						// Inside the runner this done shadows the event's done field. It only
						// tells shouldRemove to drop the runner once the build has run.
						boolean done =false;
						public void advance(float amount) {
							if(done)return;
							days += Global.getSector().getClock().convertToDays(amount);
							float delay = 360;
							if (Global.getSettings().isDevMode()) {
								delay = 1;
							}
							if(days > delay) {
								// daysOverride 1 makes the three trader stations spawn 1 day
								// later. The faction refinery stations get that base day plus 15
								// to 254, so 16 to 255 days.
								buildNPCStation(false,1);
								CjyToolClass.setCombatItemData("remnant", "ctb_red_crystal", 24, "mission", true);
								CjyToolClass.getCharaAlpha().unlockName();
								CjyToolClass.getCharaBeta().unlockName();
								
								CTBBarShopEvent.addSaleTag("blueprint");
								CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBCanGivePlayerIndustry", true);
								// All three characters move to ctb_trader, as
								// CTB_TargetPlanet_Accept2 does on the other route.
								CjyToolClass.getCharaAlpha().getPerson().setFaction("ctb_trader");
								CjyToolClass.getCharaBeta().getPerson().setFaction("ctb_trader");
								CjyToolClass.getCharaGamma().getPerson().setFaction("ctb_trader");
								done = true;
							}
						}
						public void whenRemove() {}
						public boolean shouldRemove() {return done;}
						public String getId() {return "";}
					});
					noContinue = true;
					done = true;
					setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
					// tm = (int)(10 + r * 30) gives 10 to 39 days before the event can reappear.
					tm = (int) (10 + Math.random() * (30));
					break;
			
			// Reached from CTB_Stage1_03A_Heg. It hides the portrait area and joins the path led
			// by the person from getCharaBeta, while the stage stays CTB_Mission_Stage1_Heg.
			case CTB_Stage1_00:
				dialog.hideVisualPanel();
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_101",false));
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_102",false));
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_103",false));
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_104",false));
				}
				options.addOption("?", OptionId.CTB_Stage1_00A);
				break;	
			// mainperson and person switch to the person from getCharaBeta, and the visual panel
			// returns with her portrait.
			case CTB_Stage1_00A:
				mainperson = CjyToolClass.getCharaBeta();
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, true ,"_lie0",6 );
				person = mainperson.getPerson();
				dialog.getVisualPanel().showPersonInfo(person,true,true);
				dialog.showVisualPanel();
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_105",false));
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_106",false));
				}
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_107",false), OptionId.CTB_Stage1_00B);
				break;
			// On an Exerelin start the package check uses ctb_package instead of ctb_package2, and
			// the CTB_Stage1_BUY02C option is added either way. Other starts continue to
			// CTB_Stage1_01A.
			case CTB_Stage1_00B:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SAD, CharaFelling.SMILE, true ,"_laugh0",100 );
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_108",false));				
				if(isExerelinStart) {
					if(cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package", null)) != 0) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_109",false), OptionId.CTB_Stage1_BUY02,
								textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
					}
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_110",false), OptionId.CTB_Stage1_BUY02C);
				}else {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_111",false), OptionId.CTB_Stage1_01A);
				}
				break;
			// Without ctb_package2 the route goes to CTB_Stage1_02, which leads to Stage2_A;
			// holding it leads to the sale in CTB_Stage1_BUY.
			case CTB_Stage1_01A:
				mainperson.getController().Action_Speak(null,null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_112",false));
				if(cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_113",false), OptionId.CTB_Stage1_02);
				}else {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_114",false), OptionId.CTB_Stage1_BUY);
				}
				break;
			case CTB_Stage1_01:
				mainperson.getController().Action_Speak(null,null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_115",false));
				if(cargo.getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_116",false), OptionId.CTB_Stage1_02);
				}else {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_117",false), OptionId.CTB_Stage1_BUY);
				}
				break;
			// Shows the current needpay. The first option sells at that price, and the two
			// haggling options each multiply it by 2.5 before CTB_Stage1_BUY02 pays it out.
			case CTB_Stage1_BUY:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_118",false)+(int) getEventData("CTB_Mission_Data_needpay")+textManager.GenerateRandomTexts("Mission_optionSelected_119",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_120",false), OptionId.CTB_Stage1_BUY02,
						textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_121",false), OptionId.CTB_Stage1_BUYA);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_122",false), OptionId.CTB_Stage1_BUYA2);
				break;
			// needpay times 2.5, truncated to int: 40000 becomes 100000. This page leads only to
			// CTB_Stage1_BUY02, so one pass through CTB_Stage1_BUY raises the price once.
			case CTB_Stage1_BUYA:
				mainperson.getController().Action_Speak(CharaFelling.SAD,CharaFelling.HAPPY, true);
				setEventData("CTB_Mission_Data_needpay", (int) ((int) getEventData("CTB_Mission_Data_needpay")*2.5));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_123",false)+(int) getEventData("CTB_Mission_Data_needpay")+textManager.GenerateRandomTexts("Mission_optionSelected_124",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_125",false), OptionId.CTB_Stage1_BUY02,
						textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
				break;
			// Same raise as CTB_Stage1_BUYA, plus one story point and a 0.02 drop in mainperson's
			// standing.
			case CTB_Stage1_BUYA2:
				mainperson.getController().Action_Speak(CharaFelling.SAD,CharaFelling.HAPPY, true);
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				this.mainperson.addRel(-0.02f, text,false);
				setEventData("CTB_Mission_Data_needpay", (int) ((int) getEventData("CTB_Mission_Data_needpay")*2.5));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_123",false)+(int) getEventData("CTB_Mission_Data_needpay")+textManager.GenerateRandomTexts("Mission_optionSelected_124",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_125",false), OptionId.CTB_Stage1_BUY02,
						textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
				break;
			// Completes the sale with +0.05 standing. On an Exerelin start one ctb_package is
			// taken and no credits are paid. Otherwise the player receives needpay and loses one
			// ctb_package2, e.g. 100000 after one haggle.
			case CTB_Stage1_BUY02:
				this.mainperson.addRel(0.05f, text,false);
				if(isExerelinStart) {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY,CharaFelling.DEFAULT, true);
					cargo.removeItems(CargoItemType.SPECIAL, new SpecialItemData("ctb_package", null), 1);
					text.addImage(Global.getSettings().getSpecialItemSpec("ctb_package").getIconName());
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_126",false));
					options.addOption("......", OptionId.CTB_Stage1_BUY02A);
				}else {
					CjyToolClass.addCreditstoPlayer((int) getEventData("CTB_Mission_Data_needpay"),cargo,text);
					cargo.removeItems(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null), 1);
					text.addImage(Global.getSettings().getSpecialItemSpec("ctb_package2").getIconName());
					mainperson.getController().Action_Laugh(CharaFelling.HAPPY,CharaFelling.SMILE, true);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_127",false));
					options.addOption("？", OptionId.CTB_Stage1_BUY02A);
				}
				break;
			// Pages CTB_Stage1_BUY02A to CTB_Stage1_BUY02E differ between starts only in labels,
			// text keys and expressions, and end by moving to CTB_Mission_Stage2.
			case CTB_Stage1_BUY02A:
				mainperson.getController().Action_Shock(null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_128",false));
				if(isExerelinStart)options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_129",false), OptionId.CTB_Stage1_BUY02B);
				else options.addOption("????", OptionId.CTB_Stage1_BUY02B);
				break;
			case CTB_Stage1_BUY02B:
				mainperson.getController().Action_Fear(null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_130",false));
				if(isExerelinStart)options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_131",false), OptionId.CTB_Stage1_BUY02C);
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_132",false), OptionId.CTB_Stage1_BUY02C);
				break;
			case CTB_Stage1_BUY02C:
				if(!isExerelinStart) mainperson.getController().setFelling(CharaFelling.SAD);
				else mainperson.getController().setFelling(CharaFelling.DEFAULT);
				text.addPara("\".....\"");
				options.addOption(".....", OptionId.CTB_Stage1_BUY02D);
				break;
			case CTB_Stage1_BUY02D:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,CharaFelling.ANGRY, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_133",false));
				if(isExerelinStart)options.addOption("....", OptionId.CTB_Stage1_BUY02E);
				else options.addOption("....？", OptionId.CTB_Stage1_BUY02E);
				break;
			// Last page of this route. The stage becomes CTB_Mission_Stage2, whose regen shows the
			// person from getCharaBeta.
			case CTB_Stage1_BUY02E:
				mainperson.getController().Action_Speak(null,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				if(isExerelinStart) text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_134",false));
				else text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_135",false));
				setEventStage("CTB_Mission_Stage2");
				options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage1_END);
				break;
			case CTB_Stage1_02:
				mainperson.getController().setFelling(CharaFelling.SMILE);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_136",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_137",false), OptionId.CTB_Stage1_03);
				break;
			// CTB_Mission_Stage2_A is stored as soon as this page appears, so the advance holds
			// whatever the player picks next; regen treats it like plain Stage2.
			case CTB_Stage1_03:
				mainperson.getController().Action_Fear(null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_138",false));
				setEventStage("CTB_Mission_Stage2_A");
				options.addOption("？", OptionId.CTB_Stage1_04);
				break;
			case CTB_Stage1_04:
				mainperson.getController().setFelling(CharaFelling.SAD);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_139",false));
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				options.addOption("....", OptionId.CTB_Stage1_END);
				break;
			// Shared close for the Stage1 routes: stamps the timer and rolls tm to 3 to 20 days,
			// or 1 in dev mode.
			case CTB_Stage1_END:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (3 + Math.random() * (3 * 6));
				}
				break;
				
			// Hegemony first meeting. The Exerelin text checks ctb_package and the other text
			// checks ctb_package2. Either way, the contact's rank and post become Ranks.AGENT
			// after the text.
			case CTB_Stage1_01_Heg:
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_037",false)+person.getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_038",false));
					if(Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package", null)) == 0) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_040",false), OptionId.CTB_Stage1_02A_Heg);
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_041",false), OptionId.CTB_Stage1_02_Heg);
					}
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_037",false)+person.getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_039",false));
					if(Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null)) == 0) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_042",false), OptionId.CTB_Stage1_02A_Heg);
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_043",false), OptionId.CTB_Stage1_02_Heg);
					}
				}
				person.setRankId(Ranks.AGENT);
				person.setPostId(Ranks.AGENT);
				break;
			// Only non-Exerelin starts may sell the package to the contact through
			// CTB_Stage1_03_Heg; the decline option is added on both starts.
			case CTB_Stage1_02_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_044",false));
				if(!isExerelinStart) {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_045",false), OptionId.CTB_Stage1_03_Heg,
							textManager.GenerateRandomTexts("Mission_optionSelected_428",false));
				}
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_046",false), OptionId.CTB_Stage1_02A_Heg);
				break;
			case CTB_Stage1_02A_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_047",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_048",false));
				if(isExerelinStart)options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_049",false), OptionId.CTB_Stage1_03A_Heg);
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_050",false), OptionId.CTB_Stage1_03A_Heg);
				break;
			// Sale to the Hegemony: 20000 credits, one ctb_package2 removed, +0.01 with the
			// contact and +0.01 with the contact's faction capped at FAVORABLE. The stage becomes
			// CTB_Mission_Stage2_Heg.
			case CTB_Stage1_03_Heg:
				CjyToolClass.addCreditstoPlayer(20000,cargo,text);
				cargo.removeItems(CargoItemType.SPECIAL, new SpecialItemData("ctb_package2", null), 1);
				text.addImage(Global.getSettings().getSpecialItemSpec("ctb_package2").getIconName());
				adjRelPerson(0.01f,text,person);
				person.getFaction().getRelToPlayer().adjustRelationship(0.01f, RepLevel.FAVORABLE);
				setEventStage("CTB_Mission_Stage2_Heg");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_051",false));
				text.addPara(person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_052",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_053",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_054",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage1_END);
				break;
			// Declining hands the player over to the CTB_Stage1_00 route without changing the
			// stage.
			case CTB_Stage1_03A_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_055",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Leave_Bar",false), OptionId.CTB_Stage1_00);
				break;
			// The Hegemony Stage2 briefing runs pages 01 to 08, with one way out through
			// CTB_Stage2_BREAK.
			case CTB_Stage2_01_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_056",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_057",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_058",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_059",false), OptionId.CTB_Stage2_02_Heg);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_060",false), OptionId.CTB_Stage2_BREAK);
				break;
			// Backs out through CTB_StagePause, which closes without a timer, so the contact may
			// be met again soon.
			case CTB_Stage2_BREAK:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_061",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_StagePause);
				break;
			case CTB_Stage2_02_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_062",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_063",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_064",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_065",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_066",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_059",false), OptionId.CTB_Stage2_03_Heg);
				break;
			case CTB_Stage2_03_Heg:
				text.addPara(person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_067",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_068",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_069",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_070",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_071",false), OptionId.CTB_Stage2_04_Heg);
				break;
			case CTB_Stage2_04_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_072",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_073",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_074",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_075",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_076",false));
				options.addOption("...", OptionId.CTB_Stage2_05_Heg);
				break;
			case CTB_Stage2_05_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_077",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_078",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_079",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_080",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_06_Heg);
				break;
			case CTB_Stage2_06_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_081",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_082",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_083",false), OptionId.CTB_Stage2_07_Heg);
				break;
			case CTB_Stage2_07_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_084",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_085",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_086",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_087",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_08_Heg);
				break;
			// Builds the Hegemony mission. It reads the planet stored in sector memory under
			// $CTB_Strange_Planet and calls getStarSystem on it, so that entry must exist. It also
			// sets $CTBMissionlobsterTalk on the player fleet, which later opens
			// CTB_TargetPlanet_17A and changes a label in CTB_TargetPlanet_23.
			case CTB_Stage2_08_Heg: {
				PlanetAPI p = (PlanetAPI) Global.getSector().getMemoryWithoutUpdate().get("$CTB_Strange_Planet");
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMissionlobsterTalk",true);
				StarSystemAPI bsys = null;
				bsys = p.getStarSystem();
				if(bsys != null) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_088",false));
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_089",false));
					// Reward = (int)(4000 * min(1, 0.5 * level * f)) * 100, with f in [0.5, 1).
					// Example: level 2 with f = 0.5 gives 0.5, so 2000 * 100 = 200000. From level
					// 4 the min caps the factor at 1 and the reward at 400000.
					setEventData("CTB_Mission_Data_needpay", (int) (4000*Math.min(1f, 0.5f*level*(Math.random()*0.5f+0.5f))) *100);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_090",false)+(int) getEventData("CTB_Mission_Data_needpay")+textManager.GenerateRandomTexts("Mission_optionSelected_091",false));
					List<String> name = new ArrayList<String>();
					List<String> icon = new ArrayList<String>();
					List<String> inteltags = new ArrayList<String>();
					// Intel tags, and the icon pair of category intel with key CTB_Analyze_Entity
					// that the map marker sprite reuses below.
					inteltags.add("Accepted");
					inteltags.add("expires");
					inteltags.add("Missions");
					icon.add("intel");
					icon.add("CTB_Analyze_Entity");
					name.add(textManager.GenerateRandomTexts("Mission_optionSelected_092",false));
					name.add(textManager.GenerateRandomTexts("Mission_optionSelected_093",false));
					name.add(textManager.GenerateRandomTexts("Mission_optionSelected_094",false));
					name.add(textManager.GenerateRandomTexts("Mission_optionSelected_095",false));
					// Drop for the derelict: 5 ctb_erosion_ammo with one chance.
					SalvageEntityGenDataSpec.DropData data1 = new SalvageEntityGenDataSpec.DropData();
				        data1.addCommodity("ctb_erosion_ammo", 5);       
				        data1.value = 5;
				        data1.maxChances = 1;
				        data1.chances = 1;
					List<CTBObjSpawnActionData> spawner = new ArrayList<CTBObjSpawnActionData>();
					// Derelict of ctb_twilight_Hull in WRECKED condition, with a random float
					// argument from 300 to 400, carrying the drop above and marked by
					// $CTB_Target_Derelict_Heg.
					List<Object> params=CTBBarMissionIntel.DerelictShipParam(1, "ctb_twilight_Hull",ShipRecoverySpecial.ShipCondition.WRECKED,(float) (300+Math.random()*100),false,true,data1,"$CTB_Target_Derelict_Heg");
					spawner.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Derelict_Ship, params));
					SalvageEntityGenDataSpec.DropData data11 = new SalvageEntityGenDataSpec.DropData();
				        data11.addCommodity("ctb_red_crystal", 10);       
				        data11.addCommodity("ctb_erosion_ammo", 10);       
				        data11.value = 20;
				        data11.maxChances = 1;
				        data11.chances = 1;
					// Guard fleet of type patrolMedium. Its second argument is random between 80 +
					// level and 60 + 5 * level, e.g. 90 to 110 at level 10, and its variant id is
					// ctb_bexhed_auto_Release.
					List<Object> params1=CTBBarMissionIntel.MissionFleetParam("patrolMedium", MathUtils.getRandomNumberInRange(80+level,60+5*level),data11,false,"ctb_bexhed_auto_Release","$CTB_Target_FleetHeg");
					spawner.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Fleet, params1));
					// The bounty data ties together the name lines, tags, system, the remnant
					// faction, the icon and the spawn list; the intel also receives the
					// $CTB_Bar_Mission_Active key.
					CTBBountyData bountydata = new CTBBountyData(name, inteltags, bsys, "remnant", icon, spawner);
					CTBBarMissionIntel intel =new CTBBarMissionIntel(bsys, "$CTB_Bar_Mission_Active", bountydata);
					bountydata.getMissionTarget().setSensorProfile(null);
					// Applies the remnant fleet properties to the spawned mission fleet, using a
					// fresh Random.
					RemnantSeededFleetManager.initRemnantFleetProperties(new Random(), bountydata.getMissionFleet(), false);
					// A debris field around the target gets the second drop added to its drop
					// list.
					SectorEntityToken deb = CTBBarMissionIntel.addTargetDebrisField(bountydata.getMissionTarget());
					deb.getDropRandom().add(data11);
					// Weights total 83, so glimmer_Assault, lumen_Standard, wolf_d_pirates_Attack
					// and lasher_d_CS each have a 10/83 chance, about 12 percent, per draw.
					WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>();			
					picker.add("ctb_gaecof_Release",4);
					picker.add("ctb_bexhed_Release",1);
					picker.add("ctb_tundrawalker_Standard",1);
					picker.add("ctb_nightsparrow_Standard",3);
					picker.add("brilliant_Standard",5);
					picker.add("fulgent_Support",5);
					picker.add("glimmer_Assault",10);
					picker.add("lumen_Standard",10);
					picker.add("radiant_Standard",1);
					picker.add("scintilla_Strike",5);
					picker.add("wolf_d_pirates_Attack",10);
					picker.add("hammerhead_d_CS",5);
					picker.add("enforcer_d_pirates_Strike",8);
					picker.add("enforcer_d_Strike",5);
					picker.add("lasher_d_CS",10);
					intel.genDerelictAroundTarget("ctb_queenbee2_Standard", bountydata.getMissionTarget(),true, true,  null);
					// Four draws after the fixed ctb_queenbee2_Standard wreck. pick does not
					// remove entries, so a variant can appear twice.
					for(int i = 0 ; i < 4 ; i ++)intel.genDerelictAroundTarget(picker.pick(), bountydata.getMissionTarget(),false, false,  null);
					// A buffalo_Hull wreck carries one CTBSupplyFactoryEnable hull mod drop.
					SalvageEntityGenDataSpec.DropData drop = new SalvageEntityGenDataSpec.DropData();
					drop.addHullMod("CTBSupplyFactoryEnable", 1);
				    drop.value = 1;
				    drop.maxChances = 1;
				    drop.chances = 1;
				    intel.genDerelictAroundTarget("buffalo_Hull", bountydata.getMissionTarget(),false, false,  drop);
					// If the intel reports done at once, nothing below runs: no intel, marker,
					// active flag or Accept option, which leaves the page with no options.
					if(!intel.isDone()) {
						Global.getSector().getIntelManager().addIntel(intel, false, text);
						Global.getSector().addScript(intel);
						Set<String> tags = new HashSet<String>();
						tags.add("Missions");
						
			    	    dialog.getVisualPanel().showMapMarker(bountydata.getMissionTarget(),
										textManager.GenerateRandomTexts("Mission_optionSelected_096",false),  Global.getSector().getPlayerFaction().getBaseUIColor(), true,
										Global.getSettings().getSpriteName(icon.get(0), icon.get(1)), null, tags);
					
					// Marks the mission active, so addPromptAndOption stops offering the event in
					// Stage3 while this flag stays true.
					setEventData("$CTB_Bar_Mission_Active", true);
				
					options.addOption(textManager.GenerateRandomTexts("Common_String_Accept",false), OptionId.CTB_Stage2_HegAccept);
					}
				}else {
					// Fallback text for a planet without a star system, with a pause option to
					// leave.
					text.addPara("任务出错，未找到目标星系，请向mod作者modauthor01反馈问题");
					options.addOption("退出对话", OptionId.CTB_StagePause);
				}
				break;
			}
			// Accepting the Hegemony mission. Sets the Stage3 data flag if absent (the event stays
			// hidden while it is true), gives 2 story points and +0.1 with the contact, and moves
			// to Stage3_Heg. It also pays the needpay from CTB_Stage2_08_Heg, teaches the Hegemony
			// four weapons, and adds a ctb_cavalry_heg_Standard ship to the player fleet.
			case CTB_Stage2_HegAccept: {
				if(getEventData("$CTB_Bar_Mission_Event_Stage3_data") == null) {
					setEventData("$CTB_Bar_Mission_Event_Stage3_data", true);
					
				}
				Global.getSector().getPlayerStats().addStoryPoints(2, dialog.getTextPanel(), false);
				adjRelPerson(0.1f,text,person);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_097",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_098",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_099",false));
				dialog.getVisualPanel().removeMapMarkerFromPersonInfo();
				setEventStage("CTB_Mission_Stage3_Heg");
				CjyToolClass.addCreditstoPlayer((int) getEventData("CTB_Mission_Data_needpay"),cargo,text);
				// Updates the combat item data for remnant with ctb_red_crystal; the Stage3 and
				// TriEnd paths call the same helper with 24 instead of 36.
				CjyToolClass.setCombatItemData("remnant", "ctb_red_crystal", 36, "mission", false);
				Global.getSector().getFaction(Factions.HEGEMONY).addKnownWeapon("ctb_tlaser", false);
				Global.getSector().getFaction(Factions.HEGEMONY).addKnownWeapon("ctb_chain_mg", false);
				Global.getSector().getFaction(Factions.HEGEMONY).addKnownWeapon("ctb_chain_ac", false);
				Global.getSector().getFaction(Factions.HEGEMONY).addKnownWeapon("ctb_cannon_ST", false);
				FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, "ctb_cavalry_heg_Standard");
				FactionAPI faction = Global.getSector().getFaction(Factions.HEGEMONY);
				if (faction != null) {
					String name = faction.pickRandomShipName();
					member.setShipName(name);
				}
				// The new ship is taken out of both mothball states, set to 0.7 combat readiness,
				// and given the same owner as the player's flagship.
				member.getRepairTracker().setCrashMothballed(false);
				member.getRepairTracker().setMothballed(false);
				member.getRepairTracker().setCR(0.7f);
				member.setOwner(Global.getSector().getPlayerFleet().getFlagship().getOwner());
				Global.getSector().getPlayerFleet().getFleetData().addFleetMember(member);
				AddRemoveCommodity.addFleetMemberGainText(member, text);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_HegEnd);
				break;
			}
			case CTB_Stage2_HegEnd:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (10 + Math.random() * (30));
				}
				
				break;	
			// On an Exerelin start, the second portrait shows the person from getCharaAlpha at
			// once and the route skips to CTB_Stage2_04.
			case CTB_Stage2_01:
				mainperson.getController().Action_Speak(null, CharaFelling.SMILE, true);
				if(isExerelinStart)text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_140",false));
				else text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_141",false));
				if(isExerelinStart) {
					dialog.getVisualPanel().showSecondPerson(CjyToolClass.getCharaAlpha().getPerson());
					CjyToolClass.getCharaAlpha().getController().setFelling(CharaFelling.SMILE);
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_142",false), OptionId.CTB_Stage2_04);
				}
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_143",false), OptionId.CTB_Stage2_02);
				break;
			case CTB_Stage2_02:
				mainperson.getController().Action_Speak(null, null, false);
				mainperson.getController().Action_Speak(null, null, false);
				// Both characters' names are unlocked here on the regular start; the Exerelin
				// start skips this page.
				mainperson.unlockName();
				CjyToolClass.getCharaAlpha().unlockName();
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_144",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_143",false), OptionId.CTB_Stage2_03);
				break;
			case CTB_Stage2_03:
				dialog.getVisualPanel().showSecondPerson(CjyToolClass.getCharaAlpha().getPerson());
				CjyToolClass.getCharaAlpha().getController().setFelling(CharaFelling.SMILE);
				CjyToolClass.getCharaAlpha().getController().Action_Speak(null, null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_145",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_04);
				break;
			case CTB_Stage2_04:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, true);
				// Adds the blueprint sale tag to the bar shop.
				CTBBarShopEvent.addSaleTag("blueprint");
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_146",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_147",false), OptionId.CTB_Stage2_05);
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_148",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_149",false), OptionId.CTB_Stage2_05);
				}
					
				break;
			// mainperson and person become the person from getCharaAlpha, who leads the rest of
			// Stage2.
			case CTB_Stage2_05:
				dialog.getVisualPanel().hideSecondPerson();
				mainperson = CjyToolClass.getCharaAlpha();
				person = mainperson.getPerson();
				dialog.getVisualPanel().showPersonInfo(person,true,true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_150",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_151",false), OptionId.CTB_Stage2_06);
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_152",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_06);
				}
				
				break;
			// Exerelin starts jump to CTB_Stage2_10, skipping pages 07 to 09.
			case CTB_Stage2_06:
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_153",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_154",false), OptionId.CTB_Stage2_10);
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_155",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_156",false), OptionId.CTB_Stage2_07);
				}
				break;
				
			case CTB_Stage2_07:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(null, CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_157",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_158",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_08);
				break;
			case CTB_Stage2_08:
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_159",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_09);
				break;
			case CTB_Stage2_09:
				mainperson.getController().Action_Speak(null,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_160",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_161",false), OptionId.CTB_Stage2_10);
				break;
			case CTB_Stage2_10:
				mainperson.getController().setFelling(CharaFelling.HAPPY);
				if(isExerelinStart) {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, true);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_162",false));
				}
				else {
					mainperson.getController().setFelling(CharaFelling.HAPPY);
					text.addPara("\"~~\"");
				}
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_11);
				break;
			case CTB_Stage2_11:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				// Reward = (int)(2000 * min(1, 0.2 * level * f)) * 100, with f in [0.5, 1).
				// Example: level 5 with f = 0.5 gives 0.5, so 1000 * 100 = 100000. Level 10
				// reaches the cap of 200000 for any f.
				setEventData("CTB_Mission_Data_needpay", (int) (2000*Math.min(1f, 0.2f*level*(Math.random()*0.5f+0.5f))) *100);
				// Dev mode prefers a planet in Corvus whose id contains asharu, falling back to a
				// random independent planet. Outside dev mode a random independent planet is used.
				// When no planet is found, nothing is stored.
				if (Global.getSettings().isDevMode()) {
					PlanetAPI planet = null;
					if(Global.getSector().getStarSystem("Corvus")!= null) {
						List<PlanetAPI> ps = Global.getSector().getStarSystem("Corvus").getPlanets();
						for(PlanetAPI p : ps) {
							if(p!= null && p.getId().contains("asharu")) {
								planet = p;break;
							}
						}
						if(planet==null)planet = CjyToolClass.getRandomPlanetByFactionId(Factions.INDEPENDENT);
						if (planet != null) {
							
							setEventData("CTB_Mission_Data_planet", planet);
						}
					}else {
						planet = CjyToolClass.getRandomPlanetByFactionId(Factions.INDEPENDENT);
						if (planet != null) {
							
							setEventData("CTB_Mission_Data_planet", planet);
						}
					}
				} else {
					PlanetAPI planet = CjyToolClass.getRandomPlanetByFactionId(Factions.INDEPENDENT);
					if (planet != null) {
						setEventData("CTB_Mission_Data_planet", planet);
					}
				}
				if(isExerelinStart) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_163",false));
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_164",false), OptionId.CTB_Stage2_12);
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_165",false));
					// Reads the stored planet's market name, so this text needs a planet stored
					// here or on an earlier pass.
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_166",false)+((PlanetAPI) getEventData("CTB_Mission_Data_planet")).getMarket().getName()+textManager.GenerateRandomTexts("Mission_optionSelected_167",false)+((int) getEventData("CTB_Mission_Data_needpay"))+textManager.GenerateRandomTexts("Mission_optionSelected_168",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Accept",false), OptionId.CTB_Stage2_12);
				}
				break;
				
				
			// Builds the ship-search mission. From CTB_Stage2_11 it is a fresh accept: 50000
			// credits, stage Stage3_Accept, and target ctb_gaecof in the strange planet's system
			// with a guard fleet. When the stage is already Stage3_ReAccept, as set by
			// CTB_Stage3_02A or 02B, the target is ctb_bexhed in a system from SystemPicker, with
			// no fleet and no payment.
			case CTB_Stage2_12: {
				String del_ship_id = "ctb_gaecof";
				boolean nofleet = false;
				if(getEventStage().contentEquals("CTB_Mission_Stage3_ReAccept")) {
					mainperson.getController().Action_Speak(CharaFelling.SAD,CharaFelling.SMILE, false);
					mainperson.getController().Action_Speak(null,null, false);
					del_ship_id = "ctb_bexhed";
					nofleet = true;
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_169",false));
				}
				else {
					mainperson.getController().Action_Speak(null,null, false);
					mainperson.getController().Action_Speak(null,CharaFelling.HAPPY, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_170",false));
					CjyToolClass.addCreditstoPlayer(50000,cargo,text);
					setEventStage("CTB_Mission_Stage3_Accept");
				}
				if(getEventData("$CTB_Bar_Mission_Event_Stage3_data") == null) {
					setEventData("$CTB_Bar_Mission_Event_Stage3_data", true);
					
				}
				// CTB_Stage3_01 and CTB_Stage3_02 match fleet hull ids against this stored id.
				setEventData("CTB_Mission_Stage2_Shipid", del_ship_id);
				PlanetAPI p = (PlanetAPI) Global.getSector().getMemoryWithoutUpdate().get("$CTB_Strange_Planet");
				StarSystemAPI bsys;
				// Falls back to SystemPicker when the strange planet is missing, and on the
				// re-accept path.
				if(p!= null && !nofleet)bsys = p.getStarSystem();
				else bsys = SystemPicker();
				List<String> name = new ArrayList<String>();
				List<String> icon = new ArrayList<String>();
				List<String> inteltags = new ArrayList<String>();
				inteltags.add("Accepted");
				inteltags.add("expires");
				inteltags.add("Missions");
				icon.add("intel");
				icon.add("CTB_Analyze_Entity");
				name.add(textManager.GenerateRandomTexts("Mission_optionSelected_171",false));
				name.add(textManager.GenerateRandomTexts("Mission_optionSelected_172",false));
				name.add(textManager.GenerateRandomTexts("Mission_optionSelected_173",false));
				name.add(textManager.GenerateRandomTexts("Mission_optionSelected_174",false));
				List<CTBObjSpawnActionData> spawner = new ArrayList<CTBObjSpawnActionData>();
				// The derelict variant is the stored id plus _Mission, in BATTERED condition, with
				// a random float argument from 300 to 400.
				List<Object> params=CTBBarMissionIntel.DerelictShipParam(1, del_ship_id+"_Mission",ShipRecoverySpecial.ShipCondition.BATTERED,(float) (300+Math.random()*100),true,true,null,"$CTB_Target_Derelict");
				spawner.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Derelict_Ship, params));
				if(!nofleet) {
					// Guard fleet of type patrolLarge, with a second argument random between 40 +
					// level and 40 + 10 * level, e.g. 45 to 90 at level 5.
					List<Object> params1=CTBBarMissionIntel.MissionFleetParam("patrolLarge", MathUtils.getRandomNumberInRange(40+level,40+10*level),null,false,"ctb_nightsparrow_Standard","$CTB_Target_Fleet");
					spawner.add(new CTBObjSpawnActionData(CTBObjSpawnActionData.SpawnActionType.Fleet, params1));
				}
				CTBBountyData bountydata = new CTBBountyData(name, inteltags, bsys, Factions.PIRATES, icon, spawner);
				CTBBarMissionIntel intel =new CTBBarMissionIntel(bsys, "$CTB_Bar_Mission_Active", bountydata);
				// $canNotSalvage is set on the target entity's memory before its debris field is
				// added.
				bountydata.getMissionTarget().getMemoryWithoutUpdate().set("$canNotSalvage",true);
				CTBBarMissionIntel.addTargetDebrisField(bountydata.getMissionTarget());
				if(isExerelinStart) {
					// Exerelin starts also flag the target and the strange planet with
					// $CTBExStart.
					bountydata.getMissionTarget().getMemoryWithoutUpdate().set("$CTBExStart",true);
					CTBModPlugin.getStrangePlanet().getMemoryWithoutUpdate().set("$CTBExStart",true);
				}
				bountydata.getMissionTarget().setSensorProfile(null);
				// On the path with a fleet, the Stage0 pirate is given Ranks.TERRORIST and becomes
				// the fleet's flagship captain and commander.
				if(!nofleet&&getEventData("$CTB_Mission_PirateFirst") != null) {
					PersonAPI targetP = (PersonAPI)getEventData("$CTB_Mission_PirateFirst");
					targetP.setRankId(Ranks.TERRORIST);
					bountydata.getMissionFleet().getFlagship().setCaptain(targetP);
					bountydata.getMissionFleet().setCommander(targetP);
				}
				// Unlike CTB_Stage2_08_Heg, the marker, active flag and End option below are added
				// whether or not the intel reported done.
				if(!intel.isDone()) {
					Global.getSector().getIntelManager().addIntel(intel, false, text);
					Global.getSector().addScript(intel);
					
				}
				Set<String> tags = new HashSet<String>();
				tags.add("Missions");
				dialog.getVisualPanel().showMapMarker(bountydata.getMissionTarget(),
						textManager.GenerateRandomTexts("Mission_optionSelected_175",false),  Global.getSector().getPlayerFaction().getBaseUIColor(), true,
						Global.getSettings().getSpriteName(icon.get(0), icon.get(1)), null, tags);
				
				setEventData("$CTB_Bar_Mission_Active", true);
				options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage2_END);
				break;
			}
			
			// Also removes the mission's map marker; tm is 3 to 20 days, or 1 in dev mode.
			case CTB_Stage2_END:
				noContinue = true;
				done = true;
				dialog.getVisualPanel().removeMapMarkerFromPersonInfo();
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (3 + Math.random() * (3 * 6));
				}
				break;
			// Turns in the Hegemony mission. The stage becomes Stage4_Heg at once. A player fleet
			// with $CTBMission3KnowPlanet gets $CTBMission3KnowPlanetA, which unlocks the planet
			// report in the hub.
			case CTB_Stage3_01_Heg:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_176",false));
				setEventStage("CTB_Mission_Stage4_Heg");
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3KnowPlanet")) {
					Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3KnowPlanetA",true);
				}
				// Reads the strange planet from sector memory for its system name, so that entry
				// must exist.
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_177",false)+((PlanetAPI) Global.getSector().getMemoryWithoutUpdate().get("$CTB_Strange_Planet")).getStarSystem().getName()+textManager.GenerateRandomTexts("Mission_optionSelected_178",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_02_Heg);
				break;
			// Report hub. Each report option stays until its Choose flag is set; the planet report
			// stays until $CTBMission3KnowPlanetA is cleared. The prisoner report also needs
			// $CTBMission3HasPrisoner. The finish option appears once Choose1, Choose2 or Choose3
			// is set, and each report case returns here.
			case CTB_Stage3_02_Heg:
				if(!Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose1"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_179",false), OptionId.CTB_Stage3_03_Heg_AIFleet);
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3HasPrisoner") && !Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose2"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_180",false), OptionId.CTB_Stage3_03_Heg_Prisoner);
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3KnowPlanetA") && !Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose3"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_181",false), OptionId.CTB_Stage3_03_Heg_Plant);
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose1") || Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose2")|| Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3Choose3"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_182",false), OptionId.CTB_Stage3_03_Heg);
				break;
			// Reporting the fleet sets Choose1 and gives a story point. It needs no other flag, so
			// this report is offered on every pass through the hub until used.
			case CTB_Stage3_03_Heg_AIFleet:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_183",false));
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3Choose1",true);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_02_Heg);
				break;
			// Handing over the prisoner sets Choose2 and clears $CTBMission3HasPrisoner, so
			// CTB_Stage3_03_Heg later skips its prisoner branch.
			case CTB_Stage3_03_Heg_Prisoner:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_184",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_185",false));
				text.addPara(getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_186",false));
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set("$CTBMission3Choose2",true);
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBMission3HasPrisoner");
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_187",false), OptionId.CTB_Stage3_03_Heg_Prisoner2);
				break;
			// The stage becomes Stage4_Catch, which shouldShowAtMarket hides while the Stage3 flag
			// exists. The shop closes for 15 days and refuses service for 60, both 1 in dev mode.
			case CTB_Stage3_03_Heg_Prisoner2: {
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_188",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_189",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_190",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_191",false));
				setEventStage("CTB_Mission_Stage4_Catch");
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				int closeday = 15;
				int refuseday = 60;
				if(Global.getSettings().isDevMode()) {
					closeday = 1;
					refuseday = 1;
				}
				CTBBarShopEvent.CloseShop(closeday, true);
				CTBBarShopEvent.RefuseShop(refuseday,CjyToolClass.getCharaGamma().getPerson().getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_192",false),"FixRelOps", true);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_02_Heg);
				break;
			}
			// Clears $CTBMission3KnowPlanetA so this report cannot repeat. Choose3 is not set
			// here, so this report alone does not bring up the finish option.
			case CTB_Stage3_03_Heg_Plant:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_193",false));
				Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBMission3KnowPlanetA");
				if(cargo.getCommodityQuantity("ctb_ore")>=1)options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_194",false), OptionId.CTB_Stage3_03_Heg_Plant2);
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_195",false), OptionId.CTB_Stage3_03_Heg_Plant2);
				break;
			// One ctb_ore, if held, is traded for a story point; without ore only the text
			// appears.
			case CTB_Stage3_03_Heg_Plant2:
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_196",false));
				if(cargo.getCommodityQuantity("ctb_ore")>=1 ) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_197",false));
					Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
					cargo.removeCommodity("ctb_ore",1);
					AddRemoveCommodity.addCommodityLossText("ctb_ore", 1, text);
				}
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_02_Heg);
				break;
			// A prisoner still held leads to Stage4_FirstMeetAlpha, closes the shop for 1 day, and
			// adds ReleasePrisoner to the shop's special operations list. Otherwise the stage
			// stays Stage4_Heg from CTB_Stage3_01_Heg. An unreported planet is mentioned and its
			// flag cleared.
			case CTB_Stage3_03_Heg:
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3HasPrisoner")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_198",false));
					setEventStage("CTB_Mission_Stage4_FirstMeetAlpha");
					CTBBarShopEvent.CloseShop(1, true);
					((List) CjyToolClass.getEventData("$CTB_Bar_Event_Shop_SpecialOps","$CTB_Bar_Event_Shop_data")).add("ReleasePrisoner");
					Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBMission3HasPrisoner");
				}
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3KnowPlanetA")) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_199",false));
					Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().unset("$CTBMission3KnowPlanetA");
				}
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_200",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_201",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_04_Heg);
				break;
			// Rewards: +0.1 with the contact, +0.15 Hegemony reputation, 2 story points, 250000
			// credits and a ctb_cavalry_heg blueprint, which the Hegemony also learns. A player
			// commissioned by the Hegemony gets a second blueprint from the branch above, so two
			// in total.
			case CTB_Stage3_04_Heg: {
				adjRelPerson(0.1f,text,person);
				CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
				// The limit from RepLevel.getLevelFor(1) bounds how far this custom impact can
				// raise standing.
				impact.limit = RepLevel.getLevelFor(1);
		        impact.delta = 0.15f;
		        Global.getSector().adjustPlayerReputation(
		                    new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact,
		                                                               null, text, true),
		                    Factions.HEGEMONY);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_202",false));
				if(Misc.getCommissionFactionId()!= null && Misc.getCommissionFactionId().contentEquals(Factions.HEGEMONY)){
					CjyToolClass.addAnythingGainText(textManager.GenerateRandomTexts("Mission_optionSelected_203",false),1,text);
					cargo.addSpecial(new SpecialItemData("ship_bp", "ctb_cavalry_heg"), 1);
				}else {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_204",false));
				}
				Global.getSector().getPlayerStats().addStoryPoints(2, dialog.getTextPanel(), false);
				CjyToolClass.addCreditstoPlayer(250000,cargo,text);
				CjyToolClass.addAnythingGainText(textManager.GenerateRandomTexts("Mission_optionSelected_208",false),1,text);
				cargo.addSpecial(new SpecialItemData("ship_bp", "ctb_cavalry_heg"), 1);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_205",false));
				Global.getSector().getFaction(Factions.HEGEMONY).addKnownShip("ctb_cavalry_heg",false);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_END_Heg);
				CTBBarShopEvent.addSaleTag("blueprint");
				break;
			}
				
			case CTB_Stage3_END_Heg:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (10 + Math.random() * (30));
				}
				
				break;
				
			// Return visit for the ship search; hasship is true when any fleet member's hull id
			// contains the stored ship id. In Accept with the mission still active, only giving up
			// is offered. Accept, ReAccept and Forget offer hand-over or waiting with the ship,
			// and failure or giving up without it. Wait offers hand-over or the failure report,
			// plus waiting.
			case CTB_Stage3_01: {
				boolean hasship = false;
				for(FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
					if(member!=null&&member.getHullId().contains((String) getEventData("CTB_Mission_Stage2_Shipid"))) {
						hasship = true;break;
						}
				}
				if(getEventStage().contentEquals("CTB_Mission_Stage3_Accept")) {
					mainperson.getController().Action_Speak(null,null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_210",false));
					if((boolean) getEventData("$CTB_Bar_Mission_Active")) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_211",false), OptionId.CTB_Stage3_03B);
					}else {
					if(hasship) {
						if(isExerelinStart) {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_212",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_213",false), OptionId.CTB_Stage3_03C);
						}else {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_214",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_215",false), OptionId.CTB_Stage3_03C);
						}
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_216",false), OptionId.CTB_Stage3_02A);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_217",false), OptionId.CTB_Stage3_02B);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_218",false), OptionId.CTB_Stage3_03B);
					}
					}
				}else if(getEventStage().contentEquals("CTB_Mission_Stage3_ReAccept")) {
					mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_219",false));
					if(hasship) {
						if(isExerelinStart) {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_220",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_213",false), OptionId.CTB_Stage3_03C);
						}else {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_214",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_215",false), OptionId.CTB_Stage3_03C);
						}
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_216",false), OptionId.CTB_Stage3_02A);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_217",false), OptionId.CTB_Stage3_02B);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_218",false), OptionId.CTB_Stage3_03B);
					}
				}else if(getEventStage().contentEquals("CTB_Mission_Stage3_Forget")) {
					mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_221",false));
					if(hasship) {
						if(isExerelinStart) {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_212",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_213",false), OptionId.CTB_Stage3_03C);
						}else {
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_222",false), OptionId.CTB_Stage3_02);
							options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_223",false), OptionId.CTB_Stage3_03C);
						}
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_224",false), OptionId.CTB_Stage3_02B);
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_225",false), OptionId.CTB_Stage3_03B);
					}
				}else if(getEventStage().contentEquals("CTB_Mission_Stage3_Wait")) {
					mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_226",false));
					if(hasship) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_212",false), OptionId.CTB_Stage3_02);
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_224",false), OptionId.CTB_Stage3_02B);
					}
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_227",false), OptionId.CTB_Stage3_03C);
				}
				break;
			}
				
			// Picks one matching ship: the first match carrying hull mod CTBIgnoreErosionAmmo,
			// else the last match. Trace: matches A, B with the mod, then C give B, since B
			// replaces A and the loop breaks at C. The ship is removed and $CTBAlphaEnergyCoreShip
			// is set on mainperson; with no match, nothing is removed and the route still
			// continues.
			case CTB_Stage3_02: {
				mainperson.getController().setFelling(CharaFelling.HAPPY);
				FleetMemberAPI member_ = null;
				for(FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
					if(member!=null&&member.getHullId().contains((String) getEventData("CTB_Mission_Stage2_Shipid"))) {
						if(member_ == null) {
							member_ = member;
						}else {
							if(member_.getVariant().hasHullMod("CTBIgnoreErosionAmmo"))break;
							else member_ = member;
						}
					}
				}
				if(member_!=null) {
					RemoveShip.addShipLossText(member_, text);
					Global.getSector().getPlayerFleet().getFleetData().removeFleetMember(member_);
					mainperson.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaEnergyCoreShip", true);
				}
				
				text.addPara("\"~~\"");
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_03);
				break;
			}
			// In ReAccept, a failure ends the search as Stage4_Stage3False with one story point.
			// Otherwise the stage becomes ReAccept and CTB_Stage2_12 reissues the search without a
			// fleet.
			case CTB_Stage3_02A:
				if(getEventStage().contentEquals("CTB_Mission_Stage3_ReAccept")) {
					mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
					setEventStage("CTB_Mission_Stage4_Stage3False");
					Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_228",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_03A);
				}else {
					mainperson.getController().Action_Laugh(CharaFelling.SAD,CharaFelling.SMILE, false);
					setEventStage("CTB_Mission_Stage3_ReAccept");
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_229",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_12);
				}
				break;
			// Same as CTB_Stage3_02A, except the failure gives no story point.
			case CTB_Stage3_02B:
				if(getEventStage().contentEquals("CTB_Mission_Stage3_ReAccept")) {
					mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
					setEventStage("CTB_Mission_Stage4_Stage3False");
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_228",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_03A);
				}else {
					mainperson.getController().Action_Laugh(CharaFelling.SAD,CharaFelling.SMILE, false);
					setEventStage("CTB_Mission_Stage3_ReAccept");
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_229",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage2_12);
				}
				break;
			// Success: stage Stage4, remnant combat item data updated, 2 story points, and the
			// needpay from CTB_Stage2_11 paid out.
			case CTB_Stage3_03:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				setEventStage("CTB_Mission_Stage4");
				if(isExerelinStart)text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_230",false));
				else text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_231",false));
				CjyToolClass.setCombatItemData("remnant", "ctb_red_crystal", 24, "mission", false);
				Global.getSector().getPlayerStats().addStoryPoints(2, dialog.getTextPanel(), false);
				CjyToolClass.addCreditstoPlayer((int) getEventData("CTB_Mission_Data_needpay"),cargo,text);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_END);
				break;
			case CTB_Stage3_03A:
				mainperson.getController().Action_Laugh(null,null, false);
				mainperson.getController().setFelling(CharaFelling.SMILE);
				CjyToolClass.setCombatItemData("remnant", "ctb_red_crystal", 24, "mission", false);
				if(isExerelinStart)text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_232",false));
				else text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_233",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_Stage3_END);
				break;
			// Giving up sets Stage3_Forget and closes through CTB_Stage2_END, which stamps the
			// timer.
			case CTB_Stage3_03B:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,CharaFelling.SMILE, false);
				setEventStage("CTB_Mission_Stage3_Forget");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_234",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Leave_Bar",false), OptionId.CTB_Stage2_END);
				break;
			// Waiting sets Stage3_Wait and closes through CTB_StagePause, which sets no timer.
			// shouldShowAtMarket turns Wait into ReAccept if it runs inside an earlier hiding
			// window.
			case CTB_Stage3_03C:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,CharaFelling.SMILE, false);
				setEventStage("CTB_Mission_Stage3_Wait");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_235",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Leave_Bar",false), OptionId.CTB_StagePause);
				break;
			case CTB_Stage3_END:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (10 + Math.random() * (30));
				}
				break;
			// Ends the dialog with done set; the timer and tm stay as they were.
			case CTB_StagePause:
				noContinue = true;
				done = true;
				break;
			// Regular Stage4 opening. CTB_Stage4_02 branches to the Good, BAD and NoFuel pages,
			// which all reach CTB_Stage4_03_Good3, while CTB_Stage4_02a goes straight to
			// CTB_TargetPlanet_01.
			case CTB_Stage4_01:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_236",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_237",false), OptionId.CTB_Stage4_02);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_238",false), OptionId.CTB_Stage4_02a);
				break;
			// unlockName reveals this character's name on the Hegemony route before the planet
			// talk.
			case CTB_Stage4_01_Heg:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.unlockName();
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_239",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_240",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_01);
				break;
			case CTB_Stage4_01_Shop:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, true);
				mainperson.getController().Action_Speak(null,CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_240",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_01);
				break;
			// First meeting after the prisoner path; the name is unlocked here, and the route
			// joins CTB_TargetPlanet_01.
			case CTB_Stage4_01_FirstMeetAlpha:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,CharaFelling.SMILE, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, false ,"_lie0",6 );
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.unlockName();
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_241",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_242",false), OptionId.CTB_Stage4_01_FirstMeetAlpha2);
				break;
			case CTB_Stage4_01_FirstMeetAlpha2:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_243",false));
				options.addOption("...", OptionId.CTB_TargetPlanet_01);
				break;
			case CTB_Stage4_02:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_244",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_245",false), OptionId.CTB_Stage4_03_Good);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_246",false), OptionId.CTB_Stage4_03_BAD);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_247",false), OptionId.CTB_Stage4_03_NoFuel);
				break;
			case CTB_Stage4_02a:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_248",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_01);
				break;
			case CTB_Stage4_03_Good:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.HAPPY,null, true ,"_laugh1",6 );
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_249",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_250",false), OptionId.CTB_Stage4_03_Good2);
				break;
			case CTB_Stage4_03_Good2:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Fear(null,false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_251",false));
				options.addOption("...？", OptionId.CTB_Stage4_03_Good3);
				break;
			case CTB_Stage4_03_Good3:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_252",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_253",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_254",false), OptionId.CTB_Stage4_03_Good4);
				break;
			case CTB_Stage4_03_Good4:
				mainperson.getController().Action_Speak(null,null, true);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_255",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_01);
				break;
			case CTB_Stage4_03_BAD:
				mainperson.getController().Action_Shock(CharaFelling.SPECIAL, true);
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SPECIAL, null, false ,"_shock0",4 );
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_256",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_250",false), OptionId.CTB_Stage4_03_BAD2);
				break;
			case CTB_Stage4_03_BAD2:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Fear(null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_257",false));
				options.addOption("??", OptionId.CTB_Stage4_03_Good3);
				break;
			case CTB_Stage4_03_NoFuel:
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, false ,"",6 );
				mainperson.getController().Action_HoldOneFrame(CharaFelling.ANGRY, null, false ,"_speak1",4 );
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_258",false));
				options.addOption("...?", OptionId.CTB_Stage4_03_Good3);
				break;
				
			// Entry to the planet talk. The know-planet flag adds a shortcut to
			// CTB_TargetPlanet_02, dev mode adds a jump to CTB_TargetPlanet_49, and the intel
			// option is added in every case.
			case CTB_TargetPlanet_01:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(null,CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_259",false));
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3KnowPlanet"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_260",false), OptionId.CTB_TargetPlanet_02);
				if (Global.getSettings().isDevMode())options.addOption("跳过后续对话", OptionId.CTB_TargetPlanet_49);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_261",false), OptionId.CTB_TargetPlanet_AddIntel);
				break;
			// Adds exploration intel for the strange planet when its memory holds
			// $CTB_Strange_Planet as true. A false value, or a planet without that entry, gets
			// text key 264 instead, and a missing planet gets a fallback line.
			case CTB_TargetPlanet_AddIntel: {
				mainperson.getController().Action_Speak(null,null, false);
				PlanetAPI p = CTBModPlugin.getStrangePlanet();
				if(p != null && p.getMemoryWithoutUpdate().get("$CTB_Strange_Planet")!=null ) {
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_262",false)+p.getStarSystem().getBaseName()+textManager.GenerateRandomTexts("Mission_optionSelected_263",false));
					if(p.getMemoryWithoutUpdate().getBoolean("$CTB_Strange_Planet")) {
						CTBStage3ReturnIntel intel = new CTBStage3ReturnIntel(p, false, "$CTB_Strange_Planet",
					    			textManager.GenerateRandomTexts("Intel_Explore_String",false), "CTB_Survey_Planet",  null);
						if(!intel.isDone()) {
							Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
							Global.getSector().addScript(intel);
						}
					}else {
						mainperson.getController().Action_Speak(null,null, false);
						mainperson.getController().Action_Speak(null,null, false);
						text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_264",false));
					}
				}else {
					mainperson.getController().Action_Speak(null,null, false);
					mainperson.getController().Action_Speak(null,null, false);
					if(p== null )text.addPara("未知问题，目标星球不存在。请向mod作者modauthor01反馈问题");
					else text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_264",false));
				}
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_02);
				break;
			}
			case CTB_TargetPlanet_02:
				mainperson.getController().Action_Speak(null,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_265",false));
				// $CTBMission3AlphaTold switches to an alternative reply here and also shortens
				// the route at CTB_TargetPlanet_36.
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3AlphaTold"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_266",false), OptionId.CTB_TargetPlanet_03Told);
				else options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_03);
				break;
			case CTB_TargetPlanet_03Told:
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, true,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_267",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_268",false), OptionId.CTB_TargetPlanet_03);
				break;
			case CTB_TargetPlanet_03:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT,null, true ,"_blink0",4 );
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_269",false)+mainperson.getPerson().getHeOrShe()+textManager.GenerateRandomTexts("Mission_optionSelected_270",false));
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_271",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_04);
				break;
			case CTB_TargetPlanet_04:
				mainperson.getController().Action_Speak(null,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_272",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_05);
				break;
			case CTB_TargetPlanet_05:
				mainperson.getController().Action_Speak(null,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Blink(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_273",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_06);
				break;
			case CTB_TargetPlanet_06:
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_274",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_07);
				break;
			case CTB_TargetPlanet_07:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_275",false));
				options.addOption(".....", OptionId.CTB_TargetPlanet_08);
				break;
			case CTB_TargetPlanet_08:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_276",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_09);
				break;
			case CTB_TargetPlanet_09:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_277",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_10);
				break;
			case CTB_TargetPlanet_10:
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, true,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_278",false)+textManager.GenerateRandomTexts("Mission_optionSelected_279",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_11);
				break;
			case CTB_TargetPlanet_11:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, true);
				mainperson.getController().Action_Blink(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.DEFAULT, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_280",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_281",false), OptionId.CTB_TargetPlanet_12);
				break;
			case CTB_TargetPlanet_12:
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, true,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Blink(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Blink(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_282",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_283",false), OptionId.CTB_TargetPlanet_13);
				break;
			case CTB_TargetPlanet_13:
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Blink(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_284",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_285",false), OptionId.CTB_TargetPlanet_14);
				break;
			case CTB_TargetPlanet_14:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Blink(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_286",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_287",false), OptionId.CTB_TargetPlanet_15);
				break;
			case CTB_TargetPlanet_15:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_288",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_16);
				break;
			case CTB_TargetPlanet_16:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_289",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_290",false), OptionId.CTB_TargetPlanet_17);
				break;
			case CTB_TargetPlanet_17:
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_291",false));
				// This option exists only when CTB_Stage2_08_Heg set $CTBMissionlobsterTalk on the
				// player fleet.
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMissionlobsterTalk")) {
					options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_292",false), OptionId.CTB_TargetPlanet_17A);
				}
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_18);
				break;
			case CTB_TargetPlanet_17A:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SAD,CharaFelling.SAD, true ,"_laugh0",6 );
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SAD, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_Custom(CharaFelling.SAD,CharaFelling.SMILE, false,"CTB_Chara02_sad_laughspeak");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_293",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_294",false), OptionId.CTB_TargetPlanet_17B);
				break;
			case CTB_TargetPlanet_17B:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_295",false));
				options.addOption(".....", OptionId.CTB_TargetPlanet_18);
				break;
			case CTB_TargetPlanet_18:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_296",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_297",false), OptionId.CTB_TargetPlanet_19);
				break;
			case CTB_TargetPlanet_19:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_298",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_20);
				break;
			case CTB_TargetPlanet_20:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_299",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_300",false), OptionId.CTB_TargetPlanet_21);
				break;
			case CTB_TargetPlanet_21:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT,null, false ,"_blink0",8 );
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				text.addPara(".......");
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_301",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_302",false), OptionId.CTB_TargetPlanet_22);
				break;
			case CTB_TargetPlanet_22:
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_303",false));
				options.addOption("......", OptionId.CTB_TargetPlanet_23);
				break;
			case CTB_TargetPlanet_23:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_304",false));
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMissionlobsterTalk"))options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_305",false), OptionId.CTB_TargetPlanet_24);
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_306",false), OptionId.CTB_TargetPlanet_24);
				break;
			case CTB_TargetPlanet_24:
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_307",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_308",false), OptionId.CTB_TargetPlanet_25);
				break;
			case CTB_TargetPlanet_25:
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_309",false));
				options.addOption(".....", OptionId.CTB_TargetPlanet_26);
				break;
			case CTB_TargetPlanet_26:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, CharaFelling.DEFAULT, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_310",false));
				options.addOption("......", OptionId.CTB_TargetPlanet_27);
				break;
			case CTB_TargetPlanet_27:
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, false ,"",4 );
				mainperson.getController().Action_Custom(CharaFelling.SAD,null, false,"CTB_Chara02_sad_laughspeak");
				mainperson.getController().Action_HoldOneFrame(CharaFelling.SAD, CharaFelling.DEFAULT, false ,"_laughspeak0",2 );
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_311",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_28);
				break;
			case CTB_TargetPlanet_28:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_312",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_29);
				break;
			case CTB_TargetPlanet_29:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_313",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_30);
				break;
			case CTB_TargetPlanet_30:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_314",false));
				// The person from getCharaBeta joins as secondperson; her SecondSaid prefix
				// appears from the next option on.
				secondperson = CjyToolClass.getCharaBeta();
				secondperson.getController().Action_HoldOneFrame(CharaFelling.ANGRY,CharaFelling.ANGRY, true ,"_blink1",20 );
				dialog.getVisualPanel().showSecondPerson(secondperson.getPerson());
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_315",false), OptionId.CTB_TargetPlanet_31);
				break;
				
			// Exerelin Stage4 shows the person from getCharaBeta as secondperson. It offers
			// CTB_Stage4_Ex2a, worth 0.02 standing with her and a story point, before
			// CTB_Stage4_Ex2, which goes straight to CTB_TargetPlanet_Accept without the planet
			// check of CTB_TargetPlanet_49.
			case CTB_Stage4_Ex:
				secondperson = CjyToolClass.getCharaBeta();
				dialog.getVisualPanel().showSecondPerson(secondperson.getPerson());
				secondperson.getController().Action_HoldOneFrame(CharaFelling.SMILE,null, true ,"_blink0",6 );
				secondperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				secondperson.getController().Action_Speak(null,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_316",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_317",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_318",false), OptionId.CTB_Stage4_Ex2a);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_319",false), OptionId.CTB_Stage4_Ex2);
				break;
			case CTB_Stage4_Ex2a:
				secondperson.getController().Action_Laugh(CharaFelling.HAPPY,null, true);
				secondperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				secondperson.getController().Action_Speak(null,CharaFelling.HAPPY, false);
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_320",false));
				secondperson.addRel(0.02f, text, false);
				Global.getSector().getPlayerStats().addStoryPoints(1, dialog.getTextPanel(), false);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_319",false), OptionId.CTB_Stage4_Ex2);
				break;
			case CTB_Stage4_Ex2:
				mainperson.getController().Action_Laugh(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,CharaFelling.HAPPY, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_321",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_322",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_323",false), OptionId.CTB_TargetPlanet_Accept);
				break;
			case CTB_TargetPlanet_31:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				mainperson.getController().Action_HoldOneFrame(CharaFelling.HAPPY, null, false ,"",4 );
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, false ,"",6 );
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_324",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_325",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_326",false));
				secondperson.getController().Action_HoldOneFrame(CharaFelling.ANGRY,null, true ,"_blink1",12 );
				secondperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				secondperson.getController().Action_Speak(CharaFelling.ANGRY, null, false);
				// isUnknow decides whether the introduction page CTB_TargetPlanet_31A runs and
				// unlocks her name.
				if(secondperson.isUnknow())options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_327",false), OptionId.CTB_TargetPlanet_31A);
				else options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_328",false), OptionId.CTB_TargetPlanet_32);
				break;
			case CTB_TargetPlanet_31A:
				secondperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				secondperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				secondperson.unlockName();
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_329",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_330",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_328",false), OptionId.CTB_TargetPlanet_32);
				break;
			case CTB_TargetPlanet_32:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_331",false));
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_332",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_333",false));
				secondperson.getController().Action_HoldOneFrame(CharaFelling.SMILE, null, true ,"",8 );
				secondperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				secondperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_33);
				break;
			case CTB_TargetPlanet_33:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, true ,"_blink0",15 );
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
				secondperson.getController().Action_HoldOneFrame(CharaFelling.SMILE, null, true ,"",8 );
				secondperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				secondperson.getController().Action_HoldOneFrame(CharaFelling.SMILE, null, false ,"",8 );
				secondperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_334",false));
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_335",false));
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_336",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_337",false), OptionId.CTB_TargetPlanet_34);
				break;
			case CTB_TargetPlanet_34:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, true ,"_blink0",6 );
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				secondperson.getController().Action_Laugh(CharaFelling.SAD,CharaFelling.SMILE, true);
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_338",false));
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_339",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_35);
				break;
			case CTB_TargetPlanet_35:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_340",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_36);
				break;
			case CTB_TargetPlanet_36:
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY, CharaFelling.DEFAULT, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_341",false));
				// With $CTBMission3AlphaTold, the route skips pages 37 to 41 and goes to
				// CTB_TargetPlanet_42.
				if(Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().getBoolean("$CTBMission3AlphaTold")) {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_342",false));
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_42);
				}else {
					mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
					mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
					mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
					mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
					secondperson.getController().Action_HoldOneFrame(null, CharaFelling.ANGRY, true ,"",12 );
					text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_343",false));
					text.addPara("...");
					options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_37);
				}
				break;
			case CTB_TargetPlanet_37:
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				secondperson.getController().Action_HoldOneFrame(null, null, true ,"",12 );
				secondperson.getController().Action_Blink(null,null, false);
				secondperson.getController().Action_HoldOneFrame(null, null, false ,"",20 );
				secondperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				secondperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_344",false));
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_345",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_38);
				break;
			case CTB_TargetPlanet_38:
				mainperson.getController().Action_HoldOneFrame(CharaFelling.DEFAULT, null, true ,"_blink0",6 );
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_346",false));
				secondperson.getController().Action_HoldOneFrame(null, null, true ,"",16 );
				secondperson.getController().Action_Fear(null, false);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_347",false), OptionId.CTB_TargetPlanet_39);
				break;
			case CTB_TargetPlanet_39:
				mainperson.getController().Action_Laugh(CharaFelling.SAD,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, CharaFelling.SMILE, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_348",false));
				secondperson.getController().setFelling(CharaFelling.SAD);
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_40);
				break;
			case CTB_TargetPlanet_40:
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_349",false));
				// Sets $CTBAlphaEroMsl on mainperson's memory; the AlphaTold route, which skips
				// this page, does not set it.
				mainperson.getPerson().getMemoryWithoutUpdate().set("$CTBAlphaEroMsl", true);
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_350",false), OptionId.CTB_TargetPlanet_41);
				break;
			case CTB_TargetPlanet_41:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_351",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_42);
				break;
			case CTB_TargetPlanet_42:
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_352",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_43);
				break;
			case CTB_TargetPlanet_43:
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.HAPPY, null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				secondperson.getController().setFelling(CharaFelling.ANGRY);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_353",false));
				text.addPara(SecondSaid+"...");
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_44);
				break;
			case CTB_TargetPlanet_44:
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				secondperson.getController().Action_HoldOneFrame(CharaFelling.ANGRY, CharaFelling.ANGRY, true ,"",15 );
				secondperson.getController().Action_Blink(null,null, false);
				secondperson.getController().Action_HoldOneFrame(null, null, false ,"",15 );
				secondperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				secondperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_354",false));
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_355",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_356",false), OptionId.CTB_TargetPlanet_45);
				break;
			case CTB_TargetPlanet_45:
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Blink(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_357",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_358",false), OptionId.CTB_TargetPlanet_46);
				break;
			case CTB_TargetPlanet_46:
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, true);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_359",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_360",false), OptionId.CTB_TargetPlanet_47);
				break;
			case CTB_TargetPlanet_47:
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, true);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				secondperson.getController().Action_HoldOneFrame(null, null, true ,"",10 );
				secondperson.getController().Action_Blink(null,null, false);
				secondperson.getController().Action_HoldOneFrame(null, null, false ,"",15 );
				secondperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				secondperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				secondperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				secondperson.getController().Action_Speak(CharaFelling.ANGRY, null, false);
				secondperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				secondperson.getController().Action_Laugh(CharaFelling.ANGRY, CharaFelling.SMILE, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_361",false));
				text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_362",false));
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_48);
				break;
			case CTB_TargetPlanet_48:
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, true);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SAD, null, false);
				secondperson.getController().setFelling(CharaFelling.DEFAULT);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_363",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_364",false), OptionId.CTB_TargetPlanet_49);
				break;
			// Dev mode can reach this page from CTB_TargetPlanet_01 with secondperson unset, hence
			// the fallback to mainperson.
			case CTB_TargetPlanet_49: {
				if(secondperson == null)secondperson = mainperson;
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, true);
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT,null, false);
				mainperson.getController().Action_Speak(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY,null, false);
				mainperson.getController().Action_Speak(CharaFelling.ANGRY, CharaFelling.DEFAULT, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_365",false));
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				text.addPara(textManager.GenerateRandomTexts("Mission_optionSelected_366",false));
				PlanetAPI p = CTBModPlugin.getStrangePlanet();
				if(p != null ) {
					// A strange planet with no market, or a neutral-faction market, goes straight
					// to CTB_TargetPlanet_Accept; any other market passes through
					// CTB_TargetPlanet_50 first. A missing planet leads to a close.
					if(p.getMarket() == null || p.getMarket().getFaction().isNeutralFaction()) {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_368",false), OptionId.CTB_TargetPlanet_Accept);
					}else {
						options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_367",false), OptionId.CTB_TargetPlanet_50);
					}
				}else {
					text.addPara("未知原因，找不到星球");
					options.addOption("退出", OptionId.CTB_Stage4_END);
				}
				break;
			}
			case CTB_TargetPlanet_50:
				mainperson.getController().Action_HoldOneFrame(null, null, true ,"",10 );
				mainperson.getController().Action_Blink(CharaFelling.DEFAULT, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_369",false));
				options.addOption(textManager.GenerateRandomTexts("Mission_optionSelected_370",false), OptionId.CTB_TargetPlanet_Accept);
				break;
			// Sets the delivery quotas NeedMetal 4000, NeedSupply 1000, NeedHeavyM 1500, NeedRareM
			// 1000 and NeedCrew 3000, and pays 700000 credits. It flags the planet with
			// $CTB_Strange_Planet_BuildStation and adds the delivery intel watching that flag.
			// getStrangePlanet must return a planet here.
			case CTB_TargetPlanet_Accept: {
				secondperson.getController().setFelling(CharaFelling.HAPPY);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Blink(CharaFelling.SMILE,null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, false);
				text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_371",false));
				setEventData("NeedMetal", 4000);
				setEventData("NeedSupply", 1000);
				setEventData("NeedHeavyM", 1500);
				setEventData("NeedRareM", 1000);
				setEventData("NeedCrew", 3000);
				CjyToolClass.addCreditstoPlayer(700000,cargo,text);
				PlanetAPI p = CTBModPlugin.getStrangePlanet();
				p.getMemoryWithoutUpdate().set("$CTB_Strange_Planet_BuildStation", true);
				CTBDelivPlanetIntel intel =  new CTBDelivPlanetIntel(p, "$CTB_Strange_Planet_BuildStation", "CTB_CharaAlpha_Intel");
				if(!intel.isDone()) {
					Global.getSector().getIntelManager().addIntel(intel, false, dialog.getTextPanel());
					Global.getSector().addScript(intel);
				}
				options.addOption(textManager.GenerateRandomTexts("Common_String_Continue",false), OptionId.CTB_TargetPlanet_Accept2);
				break;
			}
			// Creates the combat officer from the steady officer data: SPACE_CAPTAIN rank, officer
			// post, level 7 with combat aptitude 7, and seven skills, two at level 2. The officer
			// joins the player fleet. Both characters gain 0.2 standing, the player gains 2 story
			// points and 0.6 reputation with ctb_trader, and all three characters join ctb_trader.
			// The stage becomes Stage5 and the show-delay stamp is removed.
			case CTB_TargetPlanet_Accept2: {
				PersonAPI CombatBeta = CTB_BetaSpecialAction.getOfficerData("steady").creatPerson("steady");
				CombatBeta.setRankId(Ranks.SPACE_CAPTAIN);
				CombatBeta.setPostId(Ranks.POST_OFFICER);
				CombatBeta.getStats().setAptitudeLevel("combat", 7);
				CombatBeta.getStats().setLevel(7);
				CombatBeta.getStats().setSkillLevel(Skills.BALLISTIC_MASTERY, 1f);
				CombatBeta.getStats().setSkillLevel(Skills.ENERGY_WEAPON_MASTERY, 1f);
				CombatBeta.getStats().setSkillLevel(Skills.DAMAGE_CONTROL, 1f);
				CombatBeta.getStats().setSkillLevel(Skills.COMBAT_ENDURANCE, 2f);
				CombatBeta.getStats().setSkillLevel(Skills.MISSILE_SPECIALIZATION, 2f);
				CombatBeta.getStats().setSkillLevel(Skills.HELMSMANSHIP, 1f);
				CombatBeta.getStats().setSkillLevel(Skills.TARGET_ANALYSIS, 1f);
				secondperson.getController().Action_Speak(CharaFelling.SMILE, null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE, null, true);
				mainperson.getController().Action_Speak(CharaFelling.SMILE,CharaFelling.HAPPY, false);
				dialog.getVisualPanel().showThirdPerson(CombatBeta);
				if(isExerelinStart)	{
					text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_372",false));
					text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_373",false)+CombatBeta.getName().getFirst()+textManager.GenerateRandomTexts("Mission_optionSelected_374",false));
					text.addPara(CombatBeta.getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_375",false));
				}
				else {
					text.addPara(MainSaid+textManager.GenerateRandomTexts("Mission_optionSelected_376",false));
					text.addPara(SecondSaid+textManager.GenerateRandomTexts("Mission_optionSelected_377",false)+CombatBeta.getName().getFirst()+textManager.GenerateRandomTexts("Mission_optionSelected_378",false));
					text.addPara(CombatBeta.getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_379",false));
				}
				text.addPara(CombatBeta.getNameString()+textManager.GenerateRandomTexts("Mission_optionSelected_380",false));
				Global.getSector().getPlayerFleet().getFleetData().addOfficer(CombatBeta);
				
				mainperson.addRel(0.2f, text,false);
				secondperson.addRel(0.2f, text,false);
				Global.getSector().getPlayerStats().addStoryPoints(2, dialog.getTextPanel(), false);
				CoreReputationPlugin.CustomRepImpact impact2 = new CoreReputationPlugin.CustomRepImpact();
				impact2.limit = RepLevel.getLevelFor(1);
		        impact2.delta = 0.6f;
		        Global.getSector().adjustPlayerReputation(
			                new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact2,
			                                                           null, text, true),
			                "ctb_trader");
				CjyToolClass.getCharaAlpha().getPerson().setFaction("ctb_trader");
				CjyToolClass.getCharaBeta().getPerson().setFaction("ctb_trader");
				CjyToolClass.getCharaGamma().getPerson().setFaction("ctb_trader");
				options.addOption(textManager.GenerateRandomTexts("Common_String_End",false), OptionId.CTB_Stage4_END);
				setEventStage("CTB_Mission_Stage5");
				CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().unset("$CTBMissionEventShowDelay");
				break;
			}
				
			// Final close: stamps the timer and rolls tm to 10 to 39 days, or 1 in dev mode.
			case CTB_Stage4_END:
				noContinue = true;
				done = true;
				setEventData("$CTB_Bar_Mission_Event_Timer", Global.getSector().getClock().getTimestamp());
				if (Global.getSettings().isDevMode()) {
					tm = 1;
				} else {
					tm = (int) (10 + Math.random() * (30));
				}
				
				break;
			
			// Unhandled values end with the cleared panel and no new options.
			default:
			break;
						
		}
		
	}

  /**
   * Schedules the three trader stations at the strange planet and refinery stations for other
   * factions, then teaches the second blueprint set. The trader stations wait (int)(10 + r * 10),
   * i.e. 10 to 19 days; a positive daysOverride replaces that, and fast or dev mode makes it 1.
   * Example: the CTB_Stage1_02A_TriEnd runner passes (false, 1), so the traders appear 1 day
   * later.
   */
  public static void buildNPCStation(boolean fast, int daysOverride) {
    PlanetAPI p = CTBModPlugin.getStrangePlanet();

    int days = (int) (10 + Math.random() * 10);
    if (daysOverride > 0) days = daysOverride;
    if (Global.getSettings().isDevMode() || fast) {
      days = 1;
    }

    CTBBarShopEvent.addSaleTag("erosion_ammo");

    // This start check asks whether either listed mod id is enabled, unlike the ExerelinStart
    // event data used by the dialog. When it is true, ctb_trader joins the person-bounty factions.
    boolean isExerelinStart = Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlusDev")||
        Global.getSettings().getModManager().isModEnabled("CjyToyBoxPlus");
    if (isExerelinStart) {
      SharedData.getData().getPersonBountyEventData().addParticipatingFaction("ctb_trader");
    }
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station1", p, days);
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station2", p, days);
    CTBObjRunner.getInstance().addStationSpawner("ctb_trader_station3", p, days);


    // Maps each faction id to the number of refinery stations it should receive.
    Map<String, Integer> factionsData = CTBModPlugin.ctb_ref_station_num;
    Set<String>station_factions=new HashSet<>();
    int baseDays = days;
    for (String FactionId : factionsData.keySet()) {
      if (FactionId != null && Global.getSector().getFaction(FactionId) != null) {
        // Two named faction ids and any faction with the pirate-behaviour flag get neither
        // relation changes nor stations.
        if ("tahlan_legioinfernalis".equals(FactionId) || "ctb_rebel".equals(FactionId)) continue;

        FactionAPI faction = Global.getSector().getFaction(FactionId);
        if (faction.getCustomBoolean(Factions.CUSTOM_PIRATE_BEHAVIOR)) continue;

        // Relations with ctb_trader are first raised to at least -0.6, then non-player factions
        // gain 0.2. For example, -0.9 becomes -0.6 and then -0.4, while 0.1 becomes 0.3.
        if (Global.getSector().getFaction(FactionId).getRelationship("ctb_trader")<-0.6f) {
          Global.getSector().getFaction(FactionId).setRelationship("ctb_trader", -0.6f);
        }

        if (!"player".equals(FactionId)) Global.getSector().getFaction(FactionId).adjustRelationship("ctb_trader", 0.2f);
        // days is overwritten inside the loop below, so day1 keeps the value days held before any
        // faction's attempts.
        int day1 = baseDays;
        int num = factionsData.get(FactionId);
        int num_ = 0;
        // up to num stations, with a few extra attempts for planets that already have one
        for (int i = 0; i < num + 3; i++) {
          // num + 3 attempts leave room for picks that come back null or already marked; with num
          // = 2 there are 5 attempts, stopping after the second placement.
          if (num_ >= num) break;

          if (Global.getSettings().isDevMode() || fast) {
            days = 1;
          } else {
            // Each station draws its own extra delay of (int)(15 + r * 240), i.e. 15 to 254 days,
            // added to day1 below; fast or dev mode uses 1.
            days = (int) (15 + Math.random() * 240);
          }

          days += day1;

          // The player faction gets the relation clamp above but no station from this loop.
          if (!"player".equals(FactionId)) {
            PlanetAPI planet = CjyToolClass.getRandomPlanetByFactionId(FactionId);
            // $CTBHasRefStation keeps a planet from receiving a second refinery station, across
            // factions and across calls.
            if (planet != null && !planet.getMemoryWithoutUpdate().getBoolean("$CTBHasRefStation")) {
              planet.getMemoryWithoutUpdate().set("$CTBHasRefStation", true);
              CTBObjRunner.getInstance().addStationSpawner(FactionId, planet, days);
              station_factions.add(FactionId);
              num_++;
            }
          }
        }
      }
    }

    // Sector memory records which factions received stations, only when at least one did.
    if(!station_factions.isEmpty()) {
      Global.getSector().getMemoryWithoutUpdate().set("$CTBRefStationFactions", station_factions);
    }

    addBPToVanillaFactionsV2();
  }

  /**
   * Teaches seven factions ships and weapons in one batch; CTB_Stage1_02A_Tri_Accept calls it. The
   * mercenary and Persean lists are the widest, the Hegemony gets one ship, and the Diktat gets
   * weapons only. getFaction results are used without null checks, so all seven faction ids must
   * exist.
   */
  private static void addBPToVanillaFactions() {
    FactionAPI pirate = Global.getSector().getFaction(Factions.PIRATES);
    FactionAPI scav = Global.getSector().getFaction(Factions.SCAVENGERS);
    FactionAPI merc = Global.getSector().getFaction(Factions.MERCENARY);
    FactionAPI heg = Global.getSector().getFaction(Factions.HEGEMONY);
    FactionAPI per = Global.getSector().getFaction(Factions.PERSEAN);
    FactionAPI sin = Global.getSector().getFaction(Factions.DIKTAT);
    FactionAPI tri = Global.getSector().getFaction(Factions.TRITACHYON);

    pirate.addKnownShip("ctb_nightsparrow",false);
    pirate.addKnownShip("ctb_veterinarian",false);
    pirate.addKnownShip("ctb_quack",false);

    pirate.addKnownWeapon("ctb_cannon_ST",false);
    pirate.addKnownWeapon("ctb_cannon_DT",false);
    pirate.addKnownWeapon("ctb_chain_ac",false);
    pirate.addKnownWeapon("ctb_hydra",false);
    pirate.addKnownWeapon("ctb_chain_mg",false);


    scav.addKnownShip("ctb_nightsparrow",false);
    scav.addKnownShip("ctb_veterinarian",false);
    scav.addKnownShip("ctb_quack",false);

    scav.addKnownWeapon("ctb_cannon_ST",false);
    scav.addKnownWeapon("ctb_cannon_DT",false);
    scav.addKnownWeapon("ctb_chain_ac",false);
    scav.addKnownWeapon("ctb_hydra",false);
    scav.addKnownWeapon("ctb_chain_mg",false);


    merc.addKnownShip("ctb_nightsparrow",false);
    merc.addKnownShip("ctb_veterinarian",false);
    merc.addKnownShip("ctb_quack",false);
    merc.addKnownShip("ctb_cavalry",false);
    merc.addKnownShip("ctb_chariot",false);
    merc.addKnownShip("ctb_icewalker",false);
    merc.addKnownShip("ctb_queenbee_d",false);

    merc.addKnownShip("ctb_tundrawalker",false);
    merc.addKnownShip("ctb_twilight",false);

    merc.addKnownWeapon("ctb_cannon_ST",false);
    merc.addKnownWeapon("ctb_cannon_DT",false);
    merc.addKnownWeapon("ctb_chain_ac",false);
    merc.addKnownWeapon("ctb_hydra",false);
    merc.addKnownWeapon("ctb_chain_mg",false);
    merc.addKnownWeapon("ctb_rgmissile",false);
    merc.addKnownWeapon("ctb_rgm_pod",false);
    merc.addKnownWeapon("ctb_lgm_pod",false);
    merc.addKnownWeapon("ctb_lgmissile",false);
    merc.addKnownWeapon("ctb_hydra_pod",false);

    merc.addKnownWeapon("ctb_chain_dualac",false);
    merc.addKnownWeapon("ctb_chain_dualmg",false);
    merc.addKnownWeapon("ctb_cannon_DL",false);
    merc.addKnownWeapon("ctb_cannon_SL",false);
    merc.addKnownWeapon("ctb_chain_dualac_msl",false);
    merc.addKnownWeapon("ctb_chain_dualmg_msl",false);
    merc.addKnownWeapon("ctb_chain_fourfoldac",false);
    merc.addKnownWeapon("ctb_chain_fourfoldac_msl",false);

    heg.addKnownShip("ctb_cavalry_heg",false);

    heg.addKnownWeapon("ctb_cannon_ST",false);
    heg.addKnownWeapon("ctb_cannon_DT",false);
    heg.addKnownWeapon("ctb_chain_ac",false);
    heg.addKnownWeapon("ctb_chain_mg",false);
    heg.addKnownWeapon("ctb_lgmissile",false);

    heg.addKnownWeapon("ctb_chain_dualac",false);
    heg.addKnownWeapon("ctb_chain_dualmg",false);
    heg.addKnownWeapon("ctb_cannon_DL",false);
    heg.addKnownWeapon("ctb_cannon_SL",false);
    heg.addKnownWeapon("ctb_chain_fourfoldac",false);

    per.addKnownShip("ctb_nightsparrow",false);
    per.addKnownShip("ctb_cavalry",false);
    per.addKnownShip("ctb_chariot",false);
    per.addKnownShip("ctb_icewalker",false);
    per.addKnownShip("ctb_twilight",false);


    per.addKnownWeapon("ctb_cannon_ST",false);
    per.addKnownWeapon("ctb_cannon_DT",false);
    per.addKnownWeapon("ctb_chain_ac",false);
    per.addKnownWeapon("ctb_hydra",false);
    per.addKnownWeapon("ctb_chain_mg",false);
    per.addKnownWeapon("ctb_rgmissile",false);
    per.addKnownWeapon("ctb_lgmissile",false);
    per.addKnownWeapon("ctb_hydra_pod",false);
    per.addKnownWeapon("ctb_chain_dualac",false);
    per.addKnownWeapon("ctb_chain_dualmg",false);
    per.addKnownWeapon("ctb_cannon_DL",false);
    per.addKnownWeapon("ctb_cannon_SL",false);
    per.addKnownWeapon("ctb_chain_dualac_msl",false);
    per.addKnownWeapon("ctb_chain_dualmg_msl",false);
    per.addKnownWeapon("ctb_chain_fourfoldac",false);
    per.addKnownWeapon("ctb_chain_fourfoldac_msl",false);


    tri.addKnownShip("ctb_icewalker",false);
    tri.addKnownShip("ctb_twilight",false);


    tri.addKnownWeapon("ctb_chain_ac",false);
    tri.addKnownWeapon("ctb_hydra",false);
    tri.addKnownWeapon("ctb_chain_mg",false);
    tri.addKnownWeapon("ctb_rgmissile",false);
    tri.addKnownWeapon("ctb_rgm_pod",false);
    tri.addKnownWeapon("ctb_lgm_pod",false);
    tri.addKnownWeapon("ctb_lgmissile",false);
    tri.addKnownWeapon("ctb_hydra_pod",false);


    sin.addKnownWeapon("ctb_cannon_ST",false);
    sin.addKnownWeapon("ctb_cannon_DT",false);
    sin.addKnownWeapon("ctb_chain_ac",false);
    sin.addKnownWeapon("ctb_chain_mg",false);
    sin.addKnownWeapon("ctb_rgmissile",false);
    sin.addKnownWeapon("ctb_hydra_pod",false);

    sin.addKnownWeapon("ctb_chain_dualac",false);
    sin.addKnownWeapon("ctb_chain_dualmg",false);
    sin.addKnownWeapon("ctb_cannon_DL",false);
    sin.addKnownWeapon("ctb_cannon_SL",false);
    sin.addKnownWeapon("ctb_chain_dualac_msl",false);
    sin.addKnownWeapon("ctb_chain_dualmg_msl",false);
    sin.addKnownWeapon("ctb_chain_fourfoldac",false);
    sin.addKnownWeapon("ctb_chain_fourfoldac_msl",false);


  }

  /**
   * Smaller set taught at the end of buildNPCStation: four pirate weapons, the scavenger
   * nightsparrow with five weapons, and three mercenary ships with thirteen weapons.
   */
  private static void addBPToVanillaFactionsV2() {
    FactionAPI pirate = Global.getSector().getFaction(Factions.PIRATES);
    FactionAPI scav = Global.getSector().getFaction(Factions.SCAVENGERS);
    FactionAPI merc = Global.getSector().getFaction(Factions.MERCENARY);
    FactionAPI heg = Global.getSector().getFaction(Factions.HEGEMONY);
    FactionAPI per = Global.getSector().getFaction(Factions.PERSEAN);
    FactionAPI sin = Global.getSector().getFaction(Factions.DIKTAT);
    FactionAPI tri = Global.getSector().getFaction(Factions.TRITACHYON);

    //pirate
    pirate.addKnownWeapon("ctb_cannon_ST",false);
    pirate.addKnownWeapon("ctb_chain_ac",false);
    pirate.addKnownWeapon("ctb_hydra",false);
    pirate.addKnownWeapon("ctb_chain_mg",false);

    //scav
    scav.addKnownShip("ctb_nightsparrow",false);
    scav.addKnownWeapon("ctb_cannon_ST",false);
    scav.addKnownWeapon("ctb_cannon_DT",false);
    scav.addKnownWeapon("ctb_chain_ac",false);
    scav.addKnownWeapon("ctb_hydra",false);
    scav.addKnownWeapon("ctb_chain_mg",false);

    //merc
    merc.addKnownShip("ctb_nightsparrow",false);
    merc.addKnownShip("ctb_veterinarian",false);
    merc.addKnownShip("ctb_quack",false);

    merc.addKnownWeapon("ctb_cannon_ST",false);
    merc.addKnownWeapon("ctb_cannon_DT",false);
    merc.addKnownWeapon("ctb_chain_ac",false);
    merc.addKnownWeapon("ctb_hydra",false);
    merc.addKnownWeapon("ctb_chain_mg",false);
    merc.addKnownWeapon("ctb_rgmissile",false);
    merc.addKnownWeapon("ctb_lgmissile",false);
    merc.addKnownWeapon("ctb_hydra_pod",false);
    merc.addKnownWeapon("ctb_chain_dualac",false);
    merc.addKnownWeapon("ctb_chain_dualmg",false);
    merc.addKnownWeapon("ctb_cannon_SL",false);
    merc.addKnownWeapon("ctb_chain_dualac_msl",false);
    merc.addKnownWeapon("ctb_chain_dualmg_msl",false);

  }

  /**
   * Applies a CUSTOM reputation change of rel to the player's standing with one person, limited by
   * RepLevel.getLevelFor(1) and reported to text. The Hegemony contact cases pass 0.01 and 0.1.
   */
  public static void adjRelPerson(float rel, TextPanelAPI text, PersonAPI person) {
    CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
    impact.limit = RepLevel.getLevelFor(1);
    impact.delta = rel;
    Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM, impact, null, text, true), person);
  }

  /**
   * Creates a market on targetEntity and registers it. The player id is swapped for the player
   * faction's actual id. The market id is the entity id plus _market, the tariff is a flat
   * modifier named generator, and the survey level is FULL. submarkets and connectedEntities may
   * be null, while marketConditions and industries are iterated directly and must not be null.
   */
  public static MarketAPI AddMarket(String FactionID, SectorEntityToken targetEntity, List<SectorEntityToken> connectedEntities, String name, int size, ArrayList<String> marketConditions, ArrayList<String> submarkets, ArrayList<String> industries, float tarrif, boolean freePort, boolean withJunkAndChatter) {
    if (Factions.PLAYER.equals(FactionID)) FactionID = Global.getSector().getPlayerFaction().getId();

    EconomyAPI globalEconomy = Global.getSector().getEconomy();
    String entityID = targetEntity.getId();
    String marketID = entityID + "_market";

    // The size passed in becomes the market size; GenRefineryStation passes 3 or 4.
    MarketAPI newMarket = Global.getFactory().createMarket(marketID, name, size);
    newMarket.setFactionId(FactionID);
    newMarket.setPrimaryEntity(targetEntity);
    newMarket.getTariff().modifyFlat("generator", tarrif);
    newMarket.setSurveyLevel(MarketAPI.SurveyLevel.FULL);

    if (submarkets != null) {
      for (String market : submarkets) {
        newMarket.addSubmarket(market);
      }
    }

    for (String condition : marketConditions) {
      newMarket.addCondition(condition);
    }

    for (String industry : industries) {
      newMarket.addIndustry(industry);
    }

    newMarket.setFreePort(freePort);

    if (connectedEntities != null) {
      for (SectorEntityToken entity : connectedEntities) {
        newMarket.getConnectedEntities().add(entity);
      }
    }

    // The economy gets the market before the entity and connected entities are pointed at it.
    // reapplyConditions then runs last, so the conditions apply to the finished setup.
    globalEconomy.addMarket(newMarket, withJunkAndChatter);
    targetEntity.setMarket(newMarket);
    targetEntity.setFaction(FactionID);
    if (connectedEntities != null) {
      for (SectorEntityToken entity : connectedEntities) {
        entity.setMarket(newMarket);
        entity.setFaction(FactionID);
      }
    }

    newMarket.reapplyConditions();
    return newMarket;
  }




	/**
	 * Creates a station entity with its market and administrator. A param containing ctb_trader
	 * selects the trader branch: the exact values ctb_trader_station1, 2 and 3 pick the refining,
	 * research and fleet stations, and any other such value a plain trader station. Any other
	 * param is a faction id and gets a refinery station orbiting OrbitEntity. Size starts at 3.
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

		// ExerelinStart from event data decides whether the two lead characters get $CTBExStart
		// when they take over a station.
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
		// Station visuals: side05 for ids containing hegemony, side03 for ids containing
		// tritachyon, and otherwise an equal-weight pick of the three.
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
		// Trader stations share the open market and storage, plus population, spaceport, orbital
		// station and waystation. When the spaceport spec has no upgrade, megaport replaces it, so
		// spaceport remains only when it is upgradable.
		if("ctb_trader".equals(FactionId)){
			Name = Global.getSector().getFaction(FactionId).getDisplayName() + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_ctbstation",false);
			boolean isExerelin = Global.getSettings().getModManager().isModEnabled("nexerelin");
			float startAngle = 0;
			ArrayList<String> MarketConditions = new ArrayList<>();
			ArrayList<String> submarkets = new ArrayList<>(Arrays.asList("open_market", "storage"));
			ArrayList<String> industries = new ArrayList<>(Arrays.asList("population", "spaceport", "orbitalstation", "waystation"));
			if(Global.getSettings().getIndustrySpec("spaceport").getUpgrade() == null){
				industries.remove("spaceport");
				industries.add("megaport");
			}
			boolean guardFleetSpawner = false;
			// Refining station: angle 0, size 4 unless mod id nexerelin is enabled, refining plus
			// ctb_bluehouse2 or ctb_bluehouse depending on genSystemInsteadMission, and
			// ctb_station_lv2 in place of the orbital station.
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
			// Placed in OrbitEntity's containing location. The three named stations sit 120
			// degrees apart on one circular orbit at the entity radius plus 240, with a period
			// argument of 60.
			SectorEntityToken RefiningStation = OrbitEntity.getContainingLocation().addCustomEntity(
					stationid,
					stationName,
					StationType,
					FactionId);
			RefiningStation.addTag("use_station_visual");
			RefiningStation.setCircularOrbitPointingDown(OrbitEntity, startAngle, OrbitEntity.getRadius() + 240, 60);
			RefiningStation.setCustomDescriptionId("ctb_trader_station");
			// Trader markets use tariff 0.1 and are free ports, added without junk and chatter.
			MarketAPI market = AddMarket(FactionId,RefiningStation,null,marketName,size,MarketConditions,submarkets,industries,0.1f,true,false);
			market.addTag("market_no_officer_spawn");
			// Heavy industry gets a beta core and starts upgrading when its spec has an upgrade.
			// Heavy industry or orbital works also records this market under
			// CTBNeedNanoFrogeMarket and flags the person from getCharaAlpha with
			// $CTBNeedNanoFroge.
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
			// Matches the choice above: spaceport is in the industry list only when its spec has
			// an upgrade, so getIndustry finds it here.
			if(Global.getSettings().getIndustrySpec("spaceport").getUpgrade() != null){
				market.getIndustry("spaceport").startUpgrading();
			}
			// Any station-tagged industry still without a core gets a beta core.
			for(Industry ind : market.getIndustries()){
				if(ind.getSpec().hasTag("station")){
					if(ind.getAICoreId() == null) ind.setAICoreId(com.fs.starfarer.api.impl.campaign.ids.Commodities.BETA_CORE);
				}
			}

			// Adds 0.25 accessibility as a named flat modifier.
			market.getAccessibilityMod().modifyFlat("ctb_base_extra_accessbility",
					0.25f, CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Mission_stationCreate_01",false));
			PersonAPI admin;
			ImportantPeopleAPI ip = Global.getSector().getImportantPeople();
			// Administrator choice: the research station takes the person from getCharaAlpha, the
			// fleet station the one from getCharaBeta, and other trader stations a new cloned
			// officer added as a sister. That last path also sets the rank of the person from
			// getCharaGamma.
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
				CjyToolClass.getCharaGamma().getPerson().setRankId("ctb_gamma_rank");
				admin = CTB_BetaSpecialAction.genOfficer("steady",1);
				admin.setPostId(Ranks.POST_ADMINISTRATOR);
				admin.setRankId(Ranks.CLONE);
				CTBSisterPostChanger.getInstance().addNewSister(admin, 1.f);
				admin.setImportanceAndVoice(PersonImportance.HIGH, StarSystemGenerator.random);
			}
			// Every administrator chosen above gets industrial_planning at level 1.
			admin.getStats().setSkillLevel("industrial_planning", 1);
			// replace any existing administrator with the new one
			for (PersonAPI p : market.getPeopleCopy()) {
				// Only the first person holding the administrator post is removed, from the
				// market, the important people and the comm directory, before the new admin is
				// installed.
				if (Ranks.POST_ADMINISTRATOR.equals(p.getPostId())) {
					market.removePerson(p);
					ip.removePerson(p);
					market.getCommDirectory().removePerson(p);
					break;
				}
			}
			market.setAdmin(admin);
			market.getCommDirectory().addPerson(admin, 0);
			market.addPerson(admin);
			ip.addPerson(admin);
			// Only the fleet station sets guardFleetSpawner, so only its star system gets the
			// extra guard fleet script.
			if (guardFleetSpawner)
			{
				market.getStarSystem().addScript(new CTBExtraGuardFleetSpawner(RefiningStation, FactionId));
			}
		} else {
			// Non-trader refinery: the id joins a prefix, the faction id and the orbit entity id,
			// and the name follows the orbit entity. It orbits at a random angle from 0 to 200 and
			// at the entity radius plus 100 to 200.
			SectorEntityToken RefiningStation = OrbitEntity.getStarSystem().addCustomEntity(
					"ctb_RefiningStation_" + FactionId + OrbitEntity.getId(),
					OrbitEntity.getName() + " " + Name,
					StationType, FactionId);
			RefiningStation.setCircularOrbitPointingDown(OrbitEntity, (float) Math.random() * 200f, OrbitEntity.getRadius() + ((float)Math.random() * 100)+100, 60);
			RefiningStation.setCustomDescriptionId("ctb_ref_station");
			ArrayList<String> submarkets = new ArrayList<>(Arrays.asList("open_market", "storage"));
			// Player stations use local_resources and storage instead of the open market.
			if("player".equals(FactionId)){
				submarkets.clear();
				submarkets.add("local_resources");
				submarkets.add("storage");
			}
			// Uses the faction's own tariff fraction and is not a free port.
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
			// Player markets also get crystal processing and a station, start building all four
			// industries, and become player owned, with storage already unlocked below.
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
			// The administrator is a random person of the station's faction with HIGH importance.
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
	 * mainperson's faction takes precedence over person's; independent is returned when neither is
	 * set.
	 */
	protected String getPersonFaction() {
		if(mainperson != null) {
			return mainperson.getPerson().getFaction().getId();
		} else if(person != null) {
			return person.getFaction().getId();
		}
		return "independent";
	}

	/**
	 * No rank is supplied here; regen and the dialog cases set rank and post on the person
	 * directly.
	 */
	protected String getPersonRank() {
		return null;
	}

	protected String getPersonPost() {
		return null;
	}

	/**
	 * Portrait sprite from the intel category under key chara01.
	 */
	protected String getPersonPortrait() {
		return Global.getSettings().getSpriteName("intel", "chara01");
	}

	/**
	 * The base class is given FEMALE regardless of the person actually shown.
	 */
	protected FullName.Gender getPersonGender() {
		return FullName.Gender.FEMALE;
	}

	/**
	 * Picks a system for the re-issued search. Dev mode returns the player fleet's current system.
	 * Otherwise remnant-themed systems are skipped, and tags set w to 1, 3 or 5. A visible market,
	 * or a position inside personBountyNoSpawnRangeAroundPlayerLY, drops w to 0, and such systems
	 * are not added.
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
				// w2 starts at the planet count. Each non-star planet with a market adjusts it by
				// its hazard: minus 2 for 0 or less, plus 10 * hazard between 0 and 1, plus 10
				// above 1, and nothing at exactly 1.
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
				// Distance from the sector origin scales the weight down to zero at 60000 units.
				// Example: 5 planets with markets of hazard 0.5 and 1.5 give w2 = 5 + 5 + 10 = 20;
				// with theme_ruins w = 5 and a distance of 20000, the weight is 20 * 5 * 40000 =
				// 4000000.
				float dist = system.getLocation().length();
				float distMult = Math.max(0f, 60000f - dist);
				SystemPicker.add(system, w2 * w * distMult);
			}
		}
		return SystemPicker.pick();
	}
}
