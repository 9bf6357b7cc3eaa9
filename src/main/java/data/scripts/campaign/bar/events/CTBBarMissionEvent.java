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

/*
 * Bar mission event: shared data helpers, stage tracking, banned-faction handling,
 * and the dialog flow that decides which person and options to show.
 */
public class CTBBarMissionEvent extends BaseBarEventWithPerson {
    public static final String EventTimerKey = "$CTB_Bar_Mission_Event_Timer";
    public static final String EventMissionStae3DataKey = "$CTB_Bar_Mission_Event_Stage3_data";
    public static final String EventDataKey = "$CTB_Bar_Mission_Event_Data";
    /**
     * Days after the EventTimerKey timestamp during which the event stays hidden;
     * shouldShowAtMarket checks elapsed days against it.
     */
    private float tm = 3f;
    /**
     * Lower bound of that hidden window; at -1 the window starts as soon as the timestamp is set,
     * since elapsed days are never negative. For example, with tm 3 and this at -1, the event is
     * hidden for elapsed days from 0 up to 3.
     */
    private float npc_leave_delay = -1f;

    public static Object getEventData(String key) {
        return CjyToolClass.getEventData(key, EventDataKey);
    }

    public static void setEventData(String key, Object data1) {
        CjyToolClass.setEventData(key, data1, EventDataKey);
    }

    @Override
    public boolean isAlwaysShow() {

        // Forced display needs three things: the stage is unset or is anything other than Stage5,
        // the delay stamp exists, and more than 60 days have passed since it. Without the stamp
        // this returns false, so the event is never forced before the first prompt has been shown.
        if (getEventStage()==null||!getEventStage().contentEquals("CTB_Mission_Stage5")) {
            if(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().contains("$CTBMissionEventShowDelay"))
            {
              float days =   Global.getSector().getClock().getElapsedDaysSince(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getLong("$CTBMissionEventShowDelay"));
              if(days>60f)
              {
                  return true;
              }
                return false;
            }
        }
        return false;
    }

    public void addBanFaction(String factionId)
    {
        // The first call seeds pirates and "ctb_rebel". It adds factionId only if the sector knows
        // that faction. Later calls add any non-null id without that check.
        if(CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)==null)
        {
            Set<String> ban = new HashSet<>();
            ban.add(Factions.PIRATES);
            ban.add("ctb_rebel");
            if(factionId != null && Global.getSector().getFaction(factionId) != null)
                ban.add(factionId);
            CjyToolClass.setEventData(EventBanFactionKey,ban,EventDataKey);
            return;
        }
        if(factionId != null)
            ((Set<String>)CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)).add(factionId);
        return;
    }

    public void removeBanFaction(String factionId)
    {
        // With no set yet, there is nothing to remove. The default is created with pirates only,
        // without "ctb_rebel", and factionId is ignored.
        if(CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)==null)
        {
            Set<String> ban = new HashSet<>();
            ban.add(Factions.PIRATES);
            CjyToolClass.setEventData(EventBanFactionKey,ban,EventDataKey);
            return;
        }
        if(factionId != null)
            ((Set<String>)CjyToolClass.getEventData(EventBanFactionKey,EventDataKey)).remove(factionId);
        return;
    }

    /**
     * Lazily creates the pirates-only default on first access, so this method never returns null.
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

    public static final String EventStageKey = "$CTB_Bar_Mission_Event_State";
    public static final String EventBanFactionKey = "$CTB_Bar_Mission_Event_Ban_Faction";

    public static void setEventStage(String stage)
    {
        setEventData(EventStageKey,stage);
    }

    private String getEventStage()
    {
        return (String) getEventData(EventStageKey);
    }


    public static final String EventCustonPersonId = "$CTB_Bar_Mission_CustomPerson";
    public static final String EventMissionActiveKey="$CTB_Bar_Mission_Active";

    /**
     * CTB_MISSION_INIT is the entry option that init passes in; the other constants name the later
     * dialog steps.
     */
    public enum OptionId {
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

    public CTBEventPersonData mainperson;
    public CTBEventPersonData secondperson;

    @Override
    public boolean shouldShowAtMarket(MarketAPI market)
	{
        if (!super.shouldShowAtMarket(market)) {
            return false;
        } else if(getEventData(EventTimerKey)!=null){
            // Hidden while elapsed days lie strictly between npc_leave_delay and tm.
            float days = Global.getSector().getClock().getElapsedDaysSince((Long)getEventData(EventTimerKey));
            if (days < tm && days > npc_leave_delay) {
                npc_leave_delay = -1f;
                //对话已经完成了状态还没有改变
                if(getEventStage().contentEquals("CTB_Mission_Stage3_Wait"))
                {
                   setEventStage("CTB_Mission_Stage3_ReAccept");
                }
                return false;
            }
        }
        //如果正在潜入，那么所有流程停止生成
        if(getEventData("$CTB_Bar_Mission_Event_Stage3_data")!=null)
        {

            if((Boolean) getEventData("$CTB_Bar_Mission_Event_Stage3_data")) {
                return false;
            }
            if(getEventStage().contains("CTB_Mission_Stage4_Catch")||getEventStage().contains("CTB_Mission_Stage5")){
                return false;
            }
            // Stage4 never appears at markets owned by the player faction.
            if(getEventStage().contains("CTB_Mission_Stage4")&&market.getFaction()== Global.getSector().getFaction(Factions.PLAYER)
            ){
                return false;
            }
        }
        //对潜入关注的势力不会生成
        if(getBanFaction().contains(market.getFactionId()))
        {
            return false;
        }
       return true;
	}

    @Override
    protected void regen(MarketAPI market) {
        // The first regen starts Stage0 with a pirate stored under both keys; later Stage0 regens
        // reload it from EventCustonPersonId.
        if(getEventStage()==null)
        {
            setEventStage("CTB_Mission_Stage0");
            person = Global.getSector().getFaction(Factions.PIRATES).createRandomPerson(FullName.Gender.MALE);
            person.setRankId(Ranks.UNKNOWN);
            person.setPostId(Ranks.UNKNOWN);
            setEventData(EventCustonPersonId,person);
            setEventData("$CTB_Mission_PirateFirst",person);
        }
        if(Global.getSector().getMemoryWithoutUpdate().get("$CTB_Int_Charas")==null) {
            CjyToolClass.creatCharasPicker();
        }
        if (this.market != market) {
            this.market = market;
            // Reseeds only when the market changes, so repeated regens at one market reuse the
            // same sequence. For example, seed plus the market id hash.
            this.random = new Random(seed + market.getId().hashCode());
        }
         // Stages are matched by substring, so sub-stages such as Stage0_again or Stage1_Heg fall
         // into the branch for their base stage. The branches must stay in this order and each
         // must return.
         if(getEventStage().contains("CTB_Mission_Stage0"))
        {
            person = (PersonAPI) getEventData(EventCustonPersonId);
            return;
        }
        // Stage1_Heg and Stage1_Tri also match here, so the Hegemony or independent branch is
        // decided again on every regen.
        if(getEventStage().contains("CTB_Mission_Stage1"))
        {
            boolean isExerelinStart ;
            if(getEventData("ExerelinStart")==null)
            {isExerelinStart=false;}
            else {isExerelinStart=(Boolean) getEventData("ExerelinStart");}
            boolean isHeg = false;
            if(market.getFaction().getId().equals(Factions.HEGEMONY)){
                isHeg=true;
            }
            else{
                // better standing with the Hegemony raises the chance of its branch
                float rel = market.getFaction().getRelationship(Factions.HEGEMONY) + 1f;
                rel *=0.5f;
                if (Math.random() < rel) {
                    isHeg=true;
                    }
                }
            // An ExerelinStart flag forces the Hegemony branch whatever the market or roll.
            if(isExerelinStart || isHeg) //大法任务
            {
                setEventStage("CTB_Mission_Stage1_Heg");
                person = Global.getSector().getFaction(Factions.HEGEMONY).createRandomPerson();
                person.setRankId(Ranks.UNKNOWN);
                person.setPostId(Ranks.UNKNOWN);
                setEventData(EventCustonPersonId,person);
                setEventData("$CTB_Mission_HegFirst",person);
                return;
            }
            else{
                setEventStage("CTB_Mission_Stage1_Tri");
                // This person is not written to event data, so each regen in this branch creates a
                // new one.
                person =Global.getSector().getFaction("independent").createRandomPerson(FullName.Gender.MALE);
                person.setRankId(Ranks.POST_MERCENARY);
                person.setPostId(Ranks.UNKNOWN);
                return;
            }
        }
        if(getEventStage().contains("CTB_Mission_Stage2"))
        {
            if(getEventStage().contentEquals("CTB_Mission_Stage2_Heg")){
                //先存人，然后用
                if(getEventData("$CTB_Mission_HegFirst")==null)
                {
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

        if(getEventStage().contains("CTB_Mission_Stage3"))
        {  if(getEventStage().contentEquals("CTB_Mission_Stage3_Heg")) {
            // Same reuse rule as Stage2_Heg, so the Hegemony contact stays the same person across
            // stages.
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
            mainperson=CjyToolClass.getCharaAlpha();
            person = mainperson.getPerson();
            return;
        }
        // Reached only for stages that match none of Stage0 to Stage4. It sets the active flag to
        // false only when it is unset, leaving an existing value alone.
        if((Boolean)getEventData(EventMissionActiveKey)==null)
        {setEventData(EventMissionActiveKey, false);}

    }
    @Override
    public void addPromptAndOption(final InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        // regen must run before any stage or person is read below, because it may change both.
        super.addPromptAndOption(dialog, memoryMap);
        regen(dialog.getInteractionTarget().getMarket());

        TextPanelAPI text =dialog.getTextPanel();
        // Stamps the time of this prompt; isAlwaysShow waits 60 days from this value before
        // forcing the event to show.
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set("$CTBMissionEventShowDelay",Global.getSector().getClock().getTimestamp());
         CTBEventTextManager textManager = CTBObjRunner.getInstance().getTextManagerInstance();
        if(getEventStage().contains("CTB_Mission_Stage0"))
        {
            // Stage0_again also contains "CTB_Mission_Stage0", so it has to be tested inside the
            // Stage0 branch.
            if(getEventStage().contains("CTB_Mission_Stage0_again"))
            {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_01",false));
            }
           else
            {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_02",false));
                // Only the first Stage0 meeting switches the pirate contact to the independent
                // faction.
                person.setFaction("independent");
            }

            dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_03",false),this);
        }
        else if(getEventStage().contains("CTB_Mission_Stage1")) {
            //未开始
            text.addPara( textManager.GenerateRandomTexts("Mission_addPromptAndOption_04",false));
            dialog.getOptionPanel().addOption( textManager.GenerateRandomTexts("Mission_addPromptAndOption_05",false), this);
            // The exact-match check leaves the Stage1_Heg and Stage1_Tri sub-stages without the
            // portrait change.
            if(getEventStage().equals("CTB_Mission_Stage1")){mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.SMILE);}
        }
        else if(getEventStage().contains("CTB_Mission_Stage2"))
        {
            if(getEventStage().equals("CTB_Mission_Stage2_Heg"))
            {
                text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_06",false)+person.getHeOrShe()+textManager.GenerateRandomTexts("Mission_addPromptAndOption_07",false));
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_08",false), this);
            }else{
               text.addPara(textManager.GenerateRandomTexts("Mission_addPromptAndOption_09",false));
                mainperson.getController().setFelling(CTBCharaPortraitsManager.CharaFelling.HAPPY);
                dialog.getOptionPanel().addOption(textManager.GenerateRandomTexts("Mission_addPromptAndOption_10",false), this);
            }
        }
        else if(getEventStage().contains("CTB_Mission_Stage3")) {

            // The flag is unboxed here. While it is true, no text and no option are added, so the
            // event gives the player nothing to pick.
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
            // Exact stage names are tested first; any other Stage4 variant falls through to the
            // generic text.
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

    @Override
    public void init(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap)
	{
        super.init(dialog, memoryMap);
        // Resets completion so a re-entered event is not treated as finished.
        done = false;
        dialog.getVisualPanel().showPersonInfo(this.person, true, true);
        // Starts the option flow at its fixed entry point instead of waiting for the player to
        // pick something.
        optionSelected(null, OptionId.CTB_MISSION_INIT);
	}

}
