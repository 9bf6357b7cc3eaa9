/*
 * Runs the lifecycle of a single ctb_rebel base, plus an allied task force that can be sent
 * against it. The manager registers once with CTBObjRunner and is advanced every frame. While no
 * base exists it waits a randomized delay and then places a new CTBRebelBaseIntel in a
 * weighted-random star system; while a base exists it forwards frames to that intel. reportBattle
 * builds a discovery score that reveals the base and can start a contact intel. addAttackRunner
 * schedules a fleet commanded by the Beta character, which BetaFleetScript steers through
 * fleetState until it despawns and Beta returns to her market.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetActionTextProvider;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CTBRebelBaseManager implements CTBObjRunner.CTBRunner {

    private static final String id = "CTBRebelBaseManager";
    protected long start = 0L;

    /**
     * Lazy singleton keyed by id: the first call creates the manager and registers it with
     * CTBObjRunner, and later calls get the registered copy back, so every caller shares the same
     * fields.
     */
    public static CTBRebelBaseManager getInstance(){
        CTBRebelBaseManager runner = (CTBRebelBaseManager) CTBObjRunner.getInstance().getRunner(id);
        if(runner == null){
            runner = new CTBRebelBaseManager();
            CTBObjRunner.getInstance().addRunner(runner);
        }
        return runner;
    }

    /**
     * True until the first battle with a positive fraction; that first battle alone adds the
     * one-time mother-find bonus.
     */
    public boolean rebelUnknow=true;
    /**
     * Only compared with zero in reportBattle, where zero lets the Beta contact intel be offered
     * again while its memory flag is still false.
     */
    public float payment=0f;
    /**
     * Discovery score for the current base, summed by reportBattle and reset to zero by
     * createEvent; once above 5 the base is revealed.
     */
    public float findRaidBase=0;
    /**
     * Reads the sector-wide "CTBFindMother" value from persistent data, so it survives saves and
     * is shared by all callers; it is 0 when the key was never written.
     */
    public static float getFindMother(){
        float num = 0;
        if(Global.getSector().getPersistentData().containsKey("CTBFindMother"))
            num = (float) Global.getSector().getPersistentData().get("CTBFindMother");
        return num;
    }
    /**
     * Scales the increment by CTBModPlugin.motherFindMult before adding it to the stored total.
     * For example, a multiplier of 2 turns 0.1 into 0.2, so a stored 0.5 becomes 0.7.
     */
    public static void addFindMotherPoint(float add){
        add *= CTBModPlugin.motherFindMult;
        add += getFindMother();
        Global.getSector().getPersistentData().put("CTBFindMother",add);
    }
    /**
     * Looks up a text entry by key through the runner's text manager; the false argument is passed
     * through unchanged for every string in this class.
     */
    private static String getStringWithoutQuot(String key){
        return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts(key,false);
    }


    /**
     * Adds one battle's fraction to the discovery score and triggers the effects that depend on
     * it. Nothing happens before awake() or for a zero fraction. The logged percentage is
     * score*100/5, so a score of 2.5 shows as 50%. Crossing 5 reveals a live, still-hidden base
     * only once, because the check requires !event.known.
     */
    public void reportBattle(float Fraction){
        if(!canFindRebel) return;
        if(Fraction==0) return;

        findRaidBase+=Fraction;

        CjyToolClass.addCampaignMessageInDev("increase Ember find level "+Fraction+", to "+ (int)((findRaidBase*100)/5 )+"%",null);
        if(rebelUnknow && Fraction>0f){
            rebelUnknow=false;
            addFindMotherPoint(0.1f);
        }
        CTBModPlugin.checkEmberName();

        // Once revealed, the base is made non-discoverable, so it is not discovered a second time
        // through normal scanning.
        if( event!=null && !event.isEnding() && !event.known && findRaidBase>5){
            event.makeKnown();
            event.entity.setDiscoverable(false);
            event.sendUpdateIfPlayerHasIntel(CTBRebelBaseIntel.DISCOVERED_PARAM,false);
            Global.getSector().getCampaignUI().addMessage(getStringWithoutQuot("CTBRebelBaseManager_01"));
        }


        // Offers Beta's contact intel when her "$CTBBetaCallPlayerForRebelFirst" flag was never
        // set, or when it is set to false and no payment was recorded. In both cases she must be
        // assigned to a market, because that market's primary entity becomes the intel's map
        // location.
        if( (!CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().contains("$CTBBetaCallPlayerForRebelFirst") ||
                (payment==0f &&
                        CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().contains("$CTBBetaCallPlayerForRebelFirst") &&
                        !CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTBBetaCallPlayerForRebelFirst")))
                && CjyToolClass.getCharaBeta().getPerson().getMarket()!=null){
            CTBCommonImportantIntel intel = new CTBCommonImportantIntel(0, new CTBCommonImportantIntel.CTBIntelStringCreator() {
                @Override
                public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
                    Color h = Misc.getHighlightColor();
                    Color g = Misc.getGrayColor();
                    Color tc = Misc.getTextColor();
                    float pad = 3f;
                    float opad = 10f;
                    info.addImages(width, 120f, opad, opad*2f, CjyToolClass.getCharaBeta().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE,""));
                    info.addPara(String.format(getStringWithoutQuot("CTBRebelBaseManager_02") ,CjyToolClass.getCharaBeta().getPerson().getNameString()), pad);
                }

                @Override
                public String getTitle() {
                    return getStringWithoutQuot("CTBRebelBaseManager_03");
                }

                @Override
                public String getName(boolean isEnd) {
                    if(isEnd) return getStringWithoutQuot("CTBRebelBaseManager_03")+"-"+getStringWithoutQuot("Common_String_End");
                    return getStringWithoutQuot("CTBRebelBaseManager_03");

                }
            }, new HashSet<>(Arrays.asList("Accepted")),null, CjyToolClass.getCharaBeta().getPerson().getMarket().getPrimaryEntity(), Global.getSettings().getSpriteName("intel", "CTB_CharaBeta_Intel"),"$CTBBetaCallPlayerForRebelFirst");
            // The intel is registered only if its constructor did not already mark it done.
            // Setting the flag to true afterwards stops the first branch of the condition above
            // from firing again.
            if(!intel.isDone()){
                Global.getSector().getIntelManager().addIntel(intel,false);
                Global.getSector().addScript(intel);
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set("$CTBBetaCallPlayerForRebelFirst",true);
                Misc.makeImportant(CjyToolClass.getCharaBeta().getPerson(), "ctbGivePayment");
            }

        }
    }
    private boolean canFindRebel=false;
    boolean sleep=true;

    /**
     * Outside dev mode, the first base is held back 120 to 180 days from creation. In dev mode
     * destroyTime stays 0, so advance may spawn as soon as the manager is awake.
     */
    public CTBRebelBaseManager(){
        start = Global.getSector().getClock().getTimestamp();
        if(!Global.getSettings().isDevMode()){
            destroyTime = Global.getSector().getClock().getTimestamp();
            nextSpawnDelay = (float)(Math.random()*60 + 120);
        }
    }

    /**
     * Starts the cycle: advance stops returning early, battles begin to count toward discovery,
     * and the spawn timer restarts from now with a 60-day delay (1 day in dev mode).
     */
    public void awake(){
        sleep=false;
        canFindRebel=true;
        nextSpawnDelay = 60f;
        if(Global.getSettings().isDevMode()) nextSpawnDelay=1f;
        destroyTime = Global.getSector().getClock().getTimestamp();
    }

    public boolean getSleep(){return sleep;}

    public float getDaysSinceStart() {
        return Global.getSector().getClock().getElapsedDaysSince(start);
    }

    boolean pause=false;
    public void setPause(boolean pause) {this.pause = pause;}

    /**
     * Does nothing while paused, asleep, with the mother station gone, or with the sector paused.
     * With a live base it only forwards the frame to the intel. Otherwise it clears leftover
     * rebel-base intel and spawns a new base once the delay has passed.
     */
    @Override
    public void advance(float amount) {
        if(pause || sleep) return;
        if(!CTBMotherStationIntel.isStationStillAlive()) return;
        if(Global.getSector().isPaused()) return;


        if(!destroyed){
            if(event!=null) event.advance(amount);
            return;
        }

        if(Global.getSector().getIntelManager().hasIntelOfClass(CTBRebelBaseIntel.class)){
            // Copies the intel list into a set first, so removing entries does not change the
            // collection being looped over.
            Set<IntelInfoPlugin> remove = new HashSet<>(Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class));
            for(IntelInfoPlugin intel : remove)
                Global.getSector().getIntelManager().removeIntel(intel);
        }

        // If createEvent returns null, destroyed stays true and the attempt repeats on the next
        // frame.
        if(destroyTime==0 || Global.getSector().getClock().getElapsedDaysSince(destroyTime) > nextSpawnDelay){
            event = createEvent();
            if (event != null) {
                destroyed = false;
            }
        }



    }

    @Override
    public void whenRemove() {

    }

    /**
     * Always false, so the manager stays registered with CTBObjRunner for the whole game.
     */
    @Override
    public boolean shouldRemove() {
        return false;
    }



    private boolean isRaiding = false;
    public void setRaiding(boolean raiding) {isRaiding = raiding;}
    public boolean isRaiding(){return isRaiding;}

    /**
     * Returns null when no system qualifies or when the new intel ends itself during construction.
     * The discovery score is reset only after a system is found, so a failed pick keeps the old
     * score.
     */
    protected CTBRebelBaseIntel createEvent() {

        StarSystemAPI system = pickSystemForBase();
        if (system == null) return null;

        findRaidBase=0f;

        String factionId = "ctb_rebel";

        CTBRebelBaseIntel intel = new CTBRebelBaseIntel(system, factionId);
        if (intel.isDone()) {
            intel = null;
        }
        return intel;
    }

    /**
     * Skips pulsar and special systems, systems the player visited within 45 days, systems marked
     * RECENTLY_USED_FOR_BASE, systems with no qualifying theme tag, systems without objectives or
     * stable locations, and systems with markets. Each remaining system is weighted by its theme
     * value times that count. For example, a ruins system with two stable locations and one
     * objective weighs 5*3=15.
     */
    protected StarSystemAPI pickSystemForBase() {
        WeightedRandomPicker<StarSystemAPI> far = new WeightedRandomPicker<>();
        WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system.hasPulsar()) continue;
            if (system.hasTag(Tags.THEME_SPECIAL)) continue;

            float days = Global.getSector().getClock().getElapsedDaysSince(system.getLastPlayerVisitTimestamp());
            if (days < 45f) continue;
            if (system.getCenter().getMemoryWithoutUpdate().contains(PirateBaseManager.RECENTLY_USED_FOR_BASE))
                continue;

            float weight = 0;
            // The tags are tested in order and the first match sets the weight, so a system tagged
            // both misc-skip and ruins gets 1, not 5.
            if (system.hasTag(Tags.THEME_MISC_SKIP)) {
                weight = 1;
            } else if (system.hasTag(Tags.THEME_MISC)) {
                weight = 3f;
            } else if (system.hasTag(Tags.THEME_REMNANT_NO_FLEETS)) {
                weight = 3f;
            } else if (system.hasTag(Tags.THEME_REMNANT_DESTROYED)) {
                weight = 3f;
            } else if (system.hasTag(Tags.THEME_RUINS)) {
                weight = 5f;
            } else if (system.hasTag(Tags.THEME_CORE_UNPOPULATED)) {
                weight = 0f;
            }
            if (weight <= 0) continue;

            float usefulStuff = system.getCustomEntitiesWithTag(Tags.OBJECTIVE).size() + system.getCustomEntitiesWithTag(Tags.STABLE_LOCATION).size();
            if (usefulStuff <= 0) continue;

            if (Misc.hasPulsar(system)) continue;
            if (!Misc.getMarketsInLocation(system).isEmpty()) continue;


            // Distance is measured from the sector origin. Systems beyond 36000 units go to a
            // separate pool that is used only when no nearer system qualified; distMult is always
            // 1.
            float dist = system.getLocation().length();
            float distMult = 1;
            if (dist > 36000) {
                far.add(system, weight * usefulStuff * distMult);
            } else {
                picker.add(system, weight * usefulStuff * distMult);
            }
        }
        if (picker.isEmpty()) {
            picker.addAll(far);
        }

        return picker.pick();
    }

    @Override
    public String getId() {
        return id;
    }

    boolean destroyed = true;
    long destroyTime=0;
    float nextSpawnDelay=0;
    CTBRebelBaseIntel event = null;
    /**
     * Called when the base is gone. The next base waits a random 0 to 120 days plus
     * CTBModPlugin.rebelAttackDelay. Clearing event ends the manager's hold on the old intel, and
     * any running attack runner stops at its next check.
     */
    public void reportDestroyed(){
        destroyed=true;
        destroyTime = Global.getSector().getClock().getTimestamp();
        nextSpawnDelay = (float)(Math.random()*120)+ CTBModPlugin.rebelAttackDelay;
        Global.getSector().getMemoryWithoutUpdate().unset("$CTBRebelBaseNoticeIntel");
        event=null;
    }

    /**
     * Status shown as the task force's action text, chosen by getActionText. Each label is
     * resolved once through the text manager when the enum is first loaded.
     */
    private enum fleetState{
        INIT(getStringWithoutQuot("CTBRebelBaseManager_04")),  //出生，尚未到达基地
        GO_TO_TARGET_LOC(getStringWithoutQuot("CTBRebelBaseManager_05")),  //前往目标
        IN_COMBAT(getStringWithoutQuot("CTBRebelBaseManager_06")),   //压制并摧毁目标
        RETURN_SOURCE(getStringWithoutQuot("CTBRebelBaseManager_07")),  //返回，不一定返回base
        ;
        final String text;
        fleetState(String text){this.text=text;}
        public String getText(){return text;}
    }


    /**
     * Two-level picker: the outer one picks a group (battleship group weight 1, cruiser group
     * weight 3), and the inner one picks a variant. For example, ctb_cavalry_TaskForce1 comes out
     * with probability 3/4 * 5/12 = 0.3125.
     */
    private static final WeightedRandomPicker<WeightedRandomPicker<String>> picker = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> picker_BB = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> picker_CA = new WeightedRandomPicker<>();
    static {
        picker.add(picker_BB,1f);
        picker.add(picker_CA,3f);

        picker_CA.add("ctb_cavalry_TaskForce1",5f);
        picker_CA.add("ctb_cavalry_TaskForce2",3f);
        picker_CA.add("ctb_cavalry_TaskForce3",1f);
        picker_CA.add("ctb_apprentice_TaskForce1",2f);
        picker_CA.add("ctb_apprentice_TaskForce2",1f);
        picker_BB.add("ctb_twilight_TaskForce1",3f);
        picker_BB.add("ctb_twilight_TaskForce2",1f);
    }

    /**
     * Does nothing while "$CTB_Bella_Leave" is set, which spawnBetaFleet sets and the despawn
     * handler clears, so a second runner is not started while Beta's fleet is out.
     */
    public void addAttackRunner(){
        if(CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_Bella_Leave")) return;
        CTBObjRunner.getInstance().addRunner(new bellaAttackRunner());
    }
    /**
     * One-shot timer: it notes the time of its first frame, launches Beta's fleet after 120 days
     * (1 in dev mode), and then reports itself for removal. It gives up without spawning if the
     * base is destroyed first.
     */
    private static class bellaAttackRunner implements CTBObjRunner.CTBRunner{

        long timestamp=-1;
        boolean done = false;

        @Override
        public void advance(float amount) {
            if(done) return;
            if(timestamp==-1) timestamp=Global.getSector().getClock().getTimestamp();

            CTBRebelBaseManager manager = CTBRebelBaseManager.getInstance();

            if(manager.destroyed) {
                done=true;
                return;
            }

            int days = 120;
            if(Global.getSettings().isDevMode()) days = 1;

            if(Global.getSector().getClock().getElapsedDaysSince(timestamp)>days) {
                spawnBetaFleet(manager.event.getAddedListenerTo());
                done=true;
                Color color = Misc.getTextColor();
                // The message highlights the system name in the star's icon color when the star
                // and its color exist, and in plain text color otherwise.
                if(manager.event.getSystem().getStar()!=null && manager.event.getSystem().getStar().getSpec().getIconColor()!=null) color = manager.event.getSystem().getStar().getSpec().getIconColor();
                Global.getSector().getCampaignUI().addMessage(
                        CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBBellaFleetStart", false),
                        Misc.getTextColor(),
                        Global.getSector().getFaction("ctb_trader").getDisplayName(),
                        manager.event.getSystem().getName(),
                        Global.getSector().getFaction("ctb_trader").getBaseUIColor(),
                        color
                );
            }

        }
        @Override public void whenRemove() {}
        @Override public boolean shouldRemove() {return done;}
        @Override public String getId() {return "CTBBetaFleetSpawner";}
    }
    /**
     * Builds and launches Beta's fleet against the base fleet. goalFP is the target's fleet points
     * plus 100. For example, a 150-point base gives 250, split 80% to the first point budget (200)
     * and 10% to each of two later budgets (25 each). Beta leaves her market's comm directory and
     * a generated officer is installed as administrator meanwhile.
     */
    private static void spawnBetaFleet(CampaignFleetAPI target){
        int goalFP = target.getFleetPoints()+100;

        PersonAPI person = CjyToolClass.getCharaBeta().getPerson();

        // These three memory entries are how BetaFleetScript finds its target and home later, and
        // how the despawn handler knows what to restore.
        person.getMemoryWithoutUpdate().set("$CTB_Bella_Leave",true);
        person.getMemoryWithoutUpdate().set("$CTB_Bella_Target",target);

        MarketAPI source = person.getMarket();
        person.getMemoryWithoutUpdate().set("$CTB_Bella_Market",source);
        source.getCommDirectory().removePerson(person);

        PersonAPI admin = CTB_BetaSpecialAction.genOfficer("steady",1);
        source.getCommDirectory().addPerson(admin);
        source.setAdmin(admin);
        admin.getMemoryWithoutUpdate().set("$CTB_Bella_Leave",true);
        admin.setPostId(Ranks.POST_ADMINISTRATOR);

        FleetParamsV3 param = new FleetParamsV3(source,"ctb_bella_fleet",goalFP*0.8f,0f,
                goalFP*0.1f,goalFP*0.1f,0f,0f,1f);
        if(param.addShips==null) param.addShips=new ArrayList<>();
        String fs = "ctb_twilight_TaskForce2";
        // The flagship variant becomes the Ember hull once Alpha knows that blueprint, and is the
        // twilight task force otherwise.
        if(CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_KnowEmberBP")) fs="ctb_ember_Standard";
        // Eight variants from the two-level picker are added on top of what the point budgets
        // generate.
        for(int i=0;i<8;i++){
            param.addShips.add(picker.pick().pick());
        }
        param.random= Misc.random;
        param.averageSMods=2;
        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(param);

        // The flagship is created outside the factory and added afterwards, so it can carry a
        // faction ship name and Beta as captain. sort() reorders the fleet after the flagship is
        // added.
        FleetMemberAPI flagShip = Global.getFactory().createFleetMember(FleetMemberType.SHIP, fs);
        FactionAPI faction = Global.getSector().getFaction("ctb_trader");
        if(faction!=null){
            String name = faction.pickRandomShipName();
            flagShip.setShipName(name);
        }
        fleet.getFleetData().addFleetMember(flagShip);
        fleet.getFleetData().setFlagship(flagShip);
        fleet.getFlagship().setCaptain(person);
        fleet.setCommander(person);
        fleet.getFleetData().sort();


        source.getStarSystem().spawnFleet(source.getPrimaryEntity(), 0, 0, fleet);
        new BetaFleetScript(fleet,goalFP);
    }
    /**
     * Per-fleet controller driven by fleetState. It is both the fleet's script and its event
     * listener, and it supplies the fleet's action text. Each transition replaces the fleet's
     * assignments and writes a status line into the manager's taskForceText.
     */
    private static class BetaFleetScript implements EveryFrameScript, FleetEventListener, FleetActionTextProvider {

        final CampaignFleetAPI fleet;
        fleetState state = fleetState.INIT;
        final int goalFP;

        /**
         * Attaches itself to the fleet so that advance, battle and despawn callbacks all arrive
         * here. It starts with a 40-day passive orbit of home, though advance leaves that orbit
         * after 20 days, and the fleet ignores other fleets until it reaches the target system.
         */
        public BetaFleetScript(CampaignFleetAPI fleet, int fleetPoint){
            this.fleet=fleet;
            this.fleet.addScript(this);
            this.fleet.addEventListener(this);

            MarketAPI market = (MarketAPI) CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().get("$CTB_Bella_Market");
            fleet.addAssignment(FleetAssignment.ORBIT_PASSIVE,market.getPrimaryEntity(),40f);
            fleet.getAI().setActionTextProvider(this);
            goalFP=fleetPoint;
            CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_08");
            fleet.getMemoryWithoutUpdate().set("$cfai_ignoreOtherFleets",true);
            CjyToolClass.addCampaignMessageInDev("Bella's Task Force created",null);
        }

        boolean done=false;
        public boolean isDone() {return done;}
        public boolean runWhilePaused() {return false;}

        /**
         * The target is looked up from the manager's current event on every frame, so a destroyed
         * or replaced base is noticed at the next frame in every state.
         */
        public void advance(float amount) {
            SectorEntityToken target = getTarget();
            MarketAPI source = getBellaMarket();


            if(state == fleetState.INIT){
                if(target==null || target.isExpired() || !target.isAlive()){
                    state = fleetState.RETURN_SOURCE;
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), 20f);
                    CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_09");
                    CjyToolClass.addCampaignMessageInDev("Station destroyed , mission abort",null);
                    return;
                }
                // Leaves home once the orbit has lasted more than 20 days; the travel order has no
                // time limit, and the fleet keeps it until it is in the target's system.
                if(fleet.getCurrentAssignment().getElapsedDays()>20f){
                    state = fleetState.GO_TO_TARGET_LOC;
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, target, Float.MAX_VALUE);
                    CTBRebelBaseManager.getInstance().taskForceText=String.format(getStringWithoutQuot("CTBRebelBaseManager_10") , target.getStarSystem().getName());
                    CjyToolClass.addCampaignMessageInDev("Bella's Task Force go to target location",null);
                }
            }
            else if(state == fleetState.GO_TO_TARGET_LOC){
                // Also turns back if losses drop the fleet below 40% of goalFP. For example, with
                // a goal of 250 it returns under 100 points.
                if(target==null || target.isExpired() || !target.isAlive() || fleet.getFleetPoints()<goalFP*0.4){
                    state = fleetState.RETURN_SOURCE;
                    fleet.clearAssignments();
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, source.getPrimaryEntity(), 120f);
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), 20f);
                    CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_11");
                    CjyToolClass.addCampaignMessageInDev("Station destroyed , mission abort",null);
                    return;
                }
                // Arrival means being in the same star system, not at the base itself. From here
                // the fleet fights other fleets again, orbits the base aggressively for 60 days,
                // then has the trip home already queued.
                if(target.getStarSystem()==fleet.getStarSystem()){
                    state = fleetState.IN_COMBAT;
                    fleet.clearAssignments();
                    fleet.getMemoryWithoutUpdate().unset("$cfai_ignoreOtherFleets");
                    fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, target,60f);
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, source.getPrimaryEntity(), 120f);
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), 20f);
                    CTBRebelBaseManager.getInstance().taskForceText=String.format(getStringWithoutQuot("CTBRebelBaseManager_12") , target.getStarSystem().getName());
                    CjyToolClass.addCampaignMessageInDev("Bella's Task Force arrived target system",null);
                    return;
                }
            }
            else if(state == fleetState.IN_COMBAT){
                if(target==null || target.isExpired() || !target.isAlive() ){
                    state = fleetState.RETURN_SOURCE;
                    fleet.clearAssignments();
                    fleet.getMemoryWithoutUpdate().set("$cfai_ignoreOtherFleets",true);
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, source.getPrimaryEntity(), 120f);
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), 20f);
                    CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_13");
                    CjyToolClass.addCampaignMessageInDev("Ember station destroyed , mission complete",null);
                    return;
                }
                // The 60-day orbit has ended when the current assignment is the queued
                // GO_TO_LOCATION or nothing. In that case, with a 20% chance (random above 0.8),
                // the base fleet is despawned and its intel is set to end; otherwise only the
                // status text changes. The queued return orders are kept.
                if(fleet.getCurrentAssignment() == null || fleet.getCurrentAssignment().getAssignment()==FleetAssignment.GO_TO_LOCATION){
                    state = fleetState.RETURN_SOURCE;
                    fleet.getMemoryWithoutUpdate().set("$cfai_ignoreOtherFleets",true);
                    if(Math.random()>0.8){
                        CTBRebelBaseManager.getInstance().taskForceText = getStringWithoutQuot("CTBRebelBaseManager_13");
                        ((CampaignFleetAPI) CTBRebelBaseManager.getInstance().event.getEntity()).despawn(CampaignEventListener.FleetDespawnReason.NO_REASON_PROVIDED,null);
                        CTBRebelBaseManager.getInstance().event.endAfterDelay();
                    }else CTBRebelBaseManager.getInstance().taskForceText = getStringWithoutQuot("CTBRebelBaseManager_14");

                    CjyToolClass.addCampaignMessageInDev("Timeout, Bella returning to base",null);
                    return;
                }
            }
            else if(state == fleetState.RETURN_SOURCE){

                // Despawns once the fleet has no assignment, has been on its despawn leg for more
                // than 10 days, or has been on a plain travel leg for more than 100 days. The null
                // check must come first, because the later terms read the current assignment.
                if(
                        fleet.getCurrentAssignment()==null ||
                                fleet.getCurrentAssignment().getAssignment() == FleetAssignment.GO_TO_LOCATION_AND_DESPAWN && fleet.getCurrentAssignment().getElapsedDays()>10f
                        ||
                                fleet.getCurrentAssignment().getAssignment() == FleetAssignment.GO_TO_LOCATION && fleet.getCurrentAssignment().getElapsedDays()>100f
                ) {
                    fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                }
            }

        }

        public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
            if(this.fleet == fleet){
                PersonAPI beta = CjyToolClass.getCharaBeta().getPerson();
                MarketAPI source = getBellaMarket();

                beta.getMemoryWithoutUpdate().unset("$CTB_Bella_Leave");
                beta.getMemoryWithoutUpdate().unset("$CTB_Bella_Target");
                beta.getMemoryWithoutUpdate().unset("$CTB_Bella_Market");

                CTBRebelBaseManager.getInstance().taskForceText=null;

                if(source==null && param instanceof MarketAPI) source = (MarketAPI) param;

                if(source==null){
                    CjyToolClass.addCampaignMessageInDev("Bella原市场因未知原因丢失,将在一定时间后为她分配新的市场",null);
                }else {
                    PersonAPI standIn = source.getAdmin();
                    // Only an administrator carrying the leave flag is removed, so another person
                    // who has since become administrator keeps their directory entry.
                    if(standIn!=null && standIn!=beta && standIn.getMemoryWithoutUpdate().getBoolean("$CTB_Bella_Leave"))
                        source.getCommDirectory().removePerson(standIn);
                    source.setAdmin(beta);
                    source.getCommDirectory().addPerson(beta,0);
                    source.addPerson(beta);
                }
            }
        }

        /**
         * Returns the current event's base entity, or null when no rebel base exists.
         */
        private SectorEntityToken getTarget(){
            if(CTBRebelBaseManager.getInstance().event!=null) return CTBRebelBaseManager.getInstance().event.getBase();
            return null;
        }
        /**
         * Prefers the market stored at departure; otherwise it takes the first market in the
         * strange planet's system whose id contains "ctb_FleetStation_", or null if none matches.
         */
        private MarketAPI getBellaMarket(){
            MarketAPI market = (MarketAPI) CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().get("$CTB_Bella_Market");
            if(market==null){
                for(MarketAPI m: Global.getSector().getEconomy().getMarkets(CTBModPlugin.getStrangePlanet().getStarSystem())){
                    if(m.getId().contains("ctb_FleetStation_")){
                        market=m;
                        break;
                    }
                }
            }
            return market;
        }
        /**
         * Acts only on battles involving this fleet that leave it below 40% of goalFP. When the
         * base fleet took part, the status text depends on whether the winner sat on this fleet's
         * side. The fleet then heads home, or despawns at once if no home market can be found.
         */
        public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
            SectorEntityToken target = getTarget();
            if(target==null) return;
            MarketAPI source = getBellaMarket();


            if(this.fleet == fleet && fleet.getFleetPoints()<goalFP*0.4){
                state = fleetState.RETURN_SOURCE;

                if(battle.getBothSides().contains((CampaignFleetAPI) target) ){
                    if(battle.getSideOne().contains(fleet)){
                        if(battle.getSideOne().contains(primaryWinner)){
                            CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_15");
                            CjyToolClass.addCampaignMessageInDev("讨伐成功，返航",null);
                        }else{
                            CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_16");
                            CjyToolClass.addCampaignMessageInDev("讨伐舰队遭到重创，任务终止",null);
                        }
                    }else{
                        if(battle.getSideTwo().contains(primaryWinner)){
                            CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_17");
                            CjyToolClass.addCampaignMessageInDev("讨伐成功，返航",null);
                        }else {
                            CTBRebelBaseManager.getInstance().taskForceText=getStringWithoutQuot("CTBRebelBaseManager_16");;
                            CjyToolClass.addCampaignMessageInDev("讨伐舰队遭到重创，任务终止",null);
                        }
                    }
                }

                fleet.clearAssignments();
                if(source!=null){
                    fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source.getPrimaryEntity(), 120f);
                    fleet.addAssignment(FleetAssignment.HOLD, source.getPrimaryEntity(), 100f);
                }else fleet.despawn();
            }
        }

        /**
         * Checked in priority order: being in a battle, then fleeing or maintaining contact, then
         * a special action flag, and only after that the current state's label.
         */
        public String getActionText(CampaignFleetAPI fleet) {

            if (fleet.getBattle() != null) return getStringWithoutQuot("CTBRebelBaseManager_18");

            if (fleet.getAI() != null && (fleet.getAI().isFleeing() || fleet.getAI().isMaintainingContact())) {
                return getStringWithoutQuot("CTBRebelBaseManager_19");
            }

            if (fleet.getMemoryWithoutUpdate().getBoolean("$core_fleetSpecialAction")) {
                return getStringWithoutQuot("CTBRebelBaseManager_20");
            }

            return state.getText();
        }

        // Keeps picking until it finds a variant whose base hull ctb_trader knows
        public String pickNeedVariant(){
            // continue jumps to the loop test, which ends the loop because v is already set; every
            // other outcome resets v to null and picks again.
            String v = null;
            while(v==null){
                v = picker.pick().pick();

                String base=null;
                if(Global.getSettings().doesVariantExist(v))
                    base = Global.getSettings().getVariant(v).getHullSpec().getBaseHullId();
                if(base!=null && Global.getSector().getFaction("ctb_trader").knowsShip(base)) {
                    continue;
                }
                v=null;
            }
            return v;
        }
    }



    /**
     * Status line for Beta's task force, rewritten on each state change and set to null when her
     * fleet despawns.
     */
    public String taskForceText=null;
}
