/*
 * Tracks a hidden rebel station in one star system as an intel entry that also runs every frame
 * and listens for fleet events. The constructor places two station fleets, and `entity` points at
 * the second, which serves as a placeholder. Once the rebel base manager is no longer asleep,
 * `advanceImpl` spawns the tagged mother station on the placeholder's spot and puts the
 * placeholder in orbit around it. `advanceImpl` then moves the fleet event listener onto whatever
 * `entity` currently is. When the mother despawns, the intel ends, records how it died in two
 * characters' memory and may pay the player; separately, player battles against `ctb_rebel` fleets
 * earn per-ship bounties.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.ids.Abilities;
import com.fs.starfarer.api.impl.campaign.ids.Commodities;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.FleetTypes;
import com.fs.starfarer.api.impl.campaign.ids.Tags;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantThemeGenerator;
import com.fs.starfarer.api.impl.campaign.rulecmd.CTB_BetaSpecialAction;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.campaign.fleet.CTBStationFleetManager;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;

public class CTBMotherStationIntel extends BaseIntelPlugin implements EveryFrameScript, FleetEventListener {
    protected StarSystemAPI system;
    /**
     * Starts as the constructor's second station fleet and is replaced by the mother fleet in
     * `initMother`; most UI methods read it without a null check.
     */
    protected SectorEntityToken entity;
    /**
     * Memory flags written onto character persons when the mother despawns; the last three record
     * the cause, and `DestroyedMemKey` is set in every case.
     */
    public static final String DestroyedMemKey = "$CTBRebelDestroyed";
    public static final String DestroyedByPlayer = "$CTBRebelDestroyed_Player";
    public static final String DestroyedByOthers = "$CTBRebelDestroyed_NoPlayer";
    public static final String DestroyedBug = "$CTBRebelDestroyed_Bug";
    public CTBMotherStationIntel(StarSystemAPI system)
    {
        this.system = system;
        // A null timestamp keeps the intel hidden and blocks update messages until `makeKnown`
        // adds it to the intel manager.
        timestamp = null;
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<>();
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_BELT, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_FIELD, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_RING, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA, 10F);
        weights.put(BaseThemeGenerator.LocationType.GAS_GIANT_ORBIT, 10F);
        weights.put(BaseThemeGenerator.LocationType.PLANET_ORBIT, 10F);
        weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT, 10F);
        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = BaseThemeGenerator.getLocations(Misc.random, system, null, 100f, weights);
        BaseThemeGenerator.EntityLocation loc = locs.pickAndRemove();
        // With fewer than two free locations in the system, the intel ends before any fleet or
        // listener is created.
        if (loc == null || locs.isEmpty()) {
            endImmediately();
            return;
        }
        // Both fleets start empty as Remnant battlestations; `initStationFleet` fills, arms and
        // places each one.
        CampaignFleetAPI baseFleet = FleetFactoryV3.createEmptyFleet(Factions.REMNANTS, FleetTypes.BATTLESTATION, null);
        CampaignFleetAPI entityFleet = FleetFactoryV3.createEmptyFleet(Factions.REMNANTS, FleetTypes.BATTLESTATION, null);
        FleetMemberAPI stationMember = Global.getFactory().createFleetMember(FleetMemberType.SHIP,"remnant_station2_Damaged");

        baseFleet.setId("ctb_rebel_Base2");

        initStationFleet(system, baseFleet, stationMember, loc);
        // Each station fleet gets its own manager script, added to the system rather than the
        // sector.
        system.addScript(new CTBStationFleetManager(baseFleet,1, 2, 4, 20, 1, 8));

        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> nextLocs = BaseThemeGenerator.getLocations(Misc.random, system, null, 100f, weights);
        loc = nextLocs.pick();
        // The fallback draws from the first picker, which the check above guarantees still holds
        // at least one location.
        if (loc == null) loc = locs.pick();
        stationMember = Global.getFactory().createFleetMember(FleetMemberType.SHIP,"ctb_station1_Standard");
        entityFleet.setId("ctb_rebel_Base3");

        initStationFleet(system, entityFleet, stationMember, loc);
        system.addScript(new CTBStationFleetManager(entityFleet, 1, 2, 4, 20, 1, 8));
        entityFleet.addDropRandom("ctb_mother_drop3",800);
        Global.getSector().getListenerManager().addListener(this);
        // Flags the system centre in the memory key that `PirateBaseManager` uses for systems that
        // recently held a base.
        system.getCenter().getMemoryWithoutUpdate().set(PirateBaseManager.RECENTLY_USED_FOR_BASE, true);
        // Paired with `unSetCombatItemData` in `notifyEnding`, using the same faction, item and
        // key.
        CjyToolClass.setCombatItemData("ctb_rebel","ctb_red_crystal", 256,"mother",false);
        // The second station becomes the placeholder, which `advanceImpl` later finds without the
        // mother tag.
        entity = entityFleet;
        FactionAPI f = Global.getSector().getFaction(Factions.REMNANTS);
        if (f != null) {
            // `stationMember` now refers to the second station's member, so only that ship is
            // renamed.
            String name = f.pickRandomShipName();
            stationMember.setShipName(name);
            stationMember.setShipName(name);
        }
    }

    /**
     * Builds the mother station, moves it onto the placeholder, and makes it the new `entity`; it
     * is called from `advanceImpl` only while `entity` lacks the `CTBEmberMother` tag.
     */
    private void initMother() {
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<>();
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_BELT, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_FIELD, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_RING, 10F);
        weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA, 10F);
        weights.put(BaseThemeGenerator.LocationType.GAS_GIANT_ORBIT, 10F);
        weights.put(BaseThemeGenerator.LocationType.PLANET_ORBIT, 10F);
        weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT, 10F);
        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = BaseThemeGenerator.getLocations(Misc.random, system, null, 100f, weights);
        BaseThemeGenerator.EntityLocation loc = locs.pick();
        // If the weighted search finds nothing, a hidden location is tried instead.
        if (loc == null) loc = BaseThemeGenerator.pickHiddenLocation(Misc.random, system, 100f, null);


        CampaignFleetAPI fleet = FleetFactoryV3.createEmptyFleet(Factions.REMNANTS, FleetTypes.BATTLESTATION, null);
        fleet.setId("ctb_rebel_MainBase");
        // The fleet name depends on `isUnknow`, so it is set before `knowMother` can rename it.
        fleet.setName(getStationName());

        WeightedRandomPicker<String> stations = new WeightedRandomPicker<String>();
        stations.add("ctb_mother_auto_Standard");

        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, stations.pick());
        initStationFleet(system, fleet, member, loc);

        // The mother takes the placeholder's position and orbit, and the placeholder then circles
        // the mother at angle 180, radius 500, with a 200-day period.
        if(entity!=null && !entity.isExpired()){
            fleet.getLocation().set(entity.getLocation());
            if(entity.getOrbit()!=null)fleet.setOrbit(entity.getOrbit());
            entity.setCircularOrbit(fleet, 180, 500, 200);
        }
        entity = fleet;
        // The mother's manager gets larger parameters than the two placeholders (4, 8 and 4, 16
        // instead of 2, 4 and 1, 8).
        system.addScript(new CTBStationFleetManager(fleet,1, 4, 8, 20, 4, 16));
        fleet.addDropRandom("ctb_mother_drop1",10);
        fleet.addDropRandom("ctb_mother_drop2",1);
        fleet.addDropRandom("ctb_mother_drop3",200);
        // Reverses the station mode that `initStationFleet` switched on.
        fleet.setStationMode(false);
        if(fleet.getCommander()!=null)CTB_BetaSpecialAction.genSuperman(fleet.getCommander());
        // The tag makes `advanceImpl` stop spawning mothers, and it lets
        // `reportFleetDespawnedToListener` tell the mother apart from the placeholders.
        fleet.addTag("CTBEmberMother");
        // After this the mother counts as a `ctb_rebel` fleet, but `reportBattleOccurred` skips it
        // because it is `addedListenerTo`.
        fleet.setFaction("ctb_rebel",true);
        FactionAPI f = Global.getSector().getFaction(Factions.REMNANTS);
        if (f != null) {
            String name = f.pickRandomShipName();
            member.setShipName(name);
        }

        if(Global.getSettings().isDevMode()){
            CjyToolClass.addCampaignMessageInDev("DEV: CTB Ember Boss spawned","DEV: CTB Ember Boss spawned");
        }
    }

    /**
     * Turns an empty fleet into a stationary, transponder-on station with one member at maximum
     * CR, captained and commanded by a new Alpha-core person. The fleet is spawned at the system's
     * first entity and only then moved, so the orbit or location from `loc` replaces the spawn
     * point. `loc` must not be null.
     */
    public static void initStationFleet(StarSystemAPI sys, CampaignFleetAPI fleet, FleetMemberAPI member, BaseThemeGenerator.EntityLocation loc){
        fleet.getFleetData().addFleetMember(member);
        member.getRepairTracker().setCR(member.getRepairTracker().getMaxCR());
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_noJump", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAllowDisengage", true);
        fleet.addTag(Tags.NEUTRINO_HIGH);
        fleet.setStationMode(true);
        RemnantThemeGenerator.addRemnantStationInteractionConfig(fleet);
        fleet.clearAbilities();
        fleet.addAbility(Abilities.TRANSPONDER);
        fleet.getAbility(Abilities.TRANSPONDER).activate();
        // A flat 20000 bonus to detected range under the "gen" key, so the station is seen from
        // far away.
        fleet.getDetectedRangeMod().modifyFlat("gen", 20000f);
        // With no campaign AI, the fleet stays where its orbit or location puts it.
        fleet.setAI(null);
        AICoreOfficerPlugin officerPlugin = Misc.getAICoreOfficerPlugin(Commodities.ALPHA_CORE);
        // The core is created for the fleet's faction as set at this point, which is Remnants for
        // every caller shown here.
        PersonAPI core = officerPlugin.createPerson(Commodities.ALPHA_CORE, fleet.getFaction().getId(), new Random());
        fleet.setCommander(core);
        member.setCaptain(core);
        sys.spawnFleet(sys.getAllEntities().get(0), 0, 0, fleet);
        if (loc.orbit != null) {
            fleet.setOrbit(loc.orbit);
        } else {
            fleet.setOrbit(null);
            fleet.getLocation().set(loc.location);
        }
        sys.addEntity(fleet);
    }

    public StarSystemAPI getSystem() {
        return system;
    }
    public SectorEntityToken getEntity(){
        return entity;
    }
    /**
     * Acts only when the despawned fleet is the one being listened to and carries the mother tag,
     * so placeholder despawns do nothing. It ends the intel, and if the player took part in a
     * destroying battle it pays the reward set by `knowMother`.
     */
    @Override
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (addedListenerTo != null && fleet == addedListenerTo && fleet.hasTag("CTBEmberMother")) {
            Misc.fadeAndExpire(entity);
            endAfterDelay();
            if(reason ==CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE && param instanceof BattleAPI){
                BattleAPI battle = (BattleAPI) param;
                if(battle.isPlayerInvolved()){
                    // The local copy shadows the field and truncates it, for example 1234.9
                    // becomes 1234; with a zero reward no credits, reputation or message are
                    // given, but the flags below are still set.
                    int payment = (int) this.payment;
                    if (payment > 0) {
                        Global.getSector().getPlayerFleet().getCargo().getCredits().add(payment);
                        // Both envelopes give 0.5 reputation capped at Cooperative; the person
                        // envelope goes to the three characters and the faction envelope goes to
                        // `ctb_trader`.
                        CoreReputationPlugin.MissionCompletionRep completionRepPerson = new CoreReputationPlugin.MissionCompletionRep(0.5f, RepLevel.COOPERATIVE, 0f, null);
                        CoreReputationPlugin.MissionCompletionRep completionRepFaction = new CoreReputationPlugin.MissionCompletionRep(0.5f, RepLevel.COOPERATIVE, 0f, null);
                        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.MISSION_SUCCESS, completionRepPerson, null, true, false), CjyToolClass.getCharaAlpha().getPerson());
                        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.MISSION_SUCCESS, completionRepPerson, null, true, false), CjyToolClass.getCharaBeta().getPerson());
                        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.MISSION_SUCCESS, completionRepPerson, null, true, false), CjyToolClass.getCharaGamma().getPerson());
                        Global.getSector().adjustPlayerReputation(new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.MISSION_SUCCESS, completionRepFaction, null, true, false), "ctb_trader");
                        Global.getSector().getCampaignUI().addMessage(
                                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_01", false),
                                Misc.getTextColor(), Global.getSector().getFaction("ctb_trader").getDisplayName(),
                                "" + payment, Global.getSector().getFaction("ctb_trader").getBaseUIColor(),
                                Misc.getHighlightColor()
                        );
                    }
                    // Only the Alpha and Beta persons receive the cause flags; Gamma receives
                    // reputation only.
                    CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(DestroyedByPlayer, true);
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(DestroyedByPlayer, true);
                }
                else{
                    CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(DestroyedByOthers, true);
                    CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(DestroyedByOthers, true);

                }
            }
            else{
                CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(DestroyedBug, true);
                CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(DestroyedBug, true);
            }
            CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().set(DestroyedMemKey, true);
            CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(DestroyedMemKey, true);
            // Removes the sector-wide listener that the constructor added; `notifyEnding` removes
            // it again.
            Global.getSector().getListenerManager().removeListener(this);
            PirateBaseManager.markRecentlyUsedForBase(system);
        }
    }
    /**
     * Reads only the Beta person's flag, so it reports alive until the mother has despawned at
     * least once.
     */
    public static boolean isStationStillAlive(){
        return !CjyToolClass.getCharaBeta().getPerson().getMemoryWithoutUpdate().getBoolean(DestroyedMemKey);
    }
    @Override
    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
        if(isEnded() || isEnding()){
            return;
        }
        if(!battle.isPlayerInvolved()){
            return;
        }
        int payment = 0;
        float fpDestroyed = 0f;
        float FP = 0f;
        for(CampaignFleetAPI otherFleet : battle.getNonPlayerSideSnapshot()){
            if(!"ctb_rebel".equals(otherFleet.getFaction().getId()))continue;
            if(otherFleet.getMemoryWithoutUpdate().getBoolean("$CTB_Payment2"))continue;
            if(addedListenerTo!=null && otherFleet==addedListenerTo)continue;
            float bounty = 0;
            for(FleetMemberAPI loss : Misc.getSnapshotMembersLost(otherFleet)){
                float mult = Misc.getSizeNum(loss.getHullSpec().getHullSize());
                // `FP` sums hull size numbers, not fleet points; the manager receives 20% of it
                // after every player battle, even when nothing is paid.
                FP += Misc.getSizeNum(loss.getHullSpec().getHullSize());
                bounty += mult * CTBRebelBaseManager.getInstance().payment;
                // Actual fleet-point cost, which is kept apart from the bounty and only sets the
                // reputation amount.
                fpDestroyed += loss.getFleetPointCost();
            }
            // Each fleet's share is truncated on its own before being added.
            payment += (int)(bounty * battle.getPlayerInvolvementFraction());
        }
        CTBRebelBaseManager.getInstance().reportBattle(FP * 0.2f);
        if (payment > 0) {
            Global.getSector().getPlayerFleet().getCargo().getCredits().add(payment);
            // Rounded down to a whole number but stored as a float for the reputation envelope.
            float repFP = (int)(fpDestroyed * battle.getPlayerInvolvementFraction());
            Global.getSector().adjustPlayerReputation(
                    new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.SYSTEM_BOUNTY_REWARD,
                            repFP, null, null, true, false), "ctb_trader");

            Global.getSector().getCampaignUI().addMessage(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_01", false),
                    Misc.getTextColor(), Global.getSector().getFaction("ctb_trader").getDisplayName(),
                    payment + "", Global.getSector().getFaction("ctb_trader").getBaseUIColor(),
                    Misc.getHighlightColor()
            );
        }
    }

    @Override
    public void sendUpdateIfPlayerHasIntel(Object listInfoParam, boolean onlyIfImportant, boolean sendIfHidden) {
        if (timestamp == null) return;

        if (onlyIfImportant && !isImportant()) return;
        if (!sendIfHidden && isHidden()) return;

        this.listInfoParam = listInfoParam;
        Global.getSector().getCampaignUI().addMessage(this, CommMessageAPI.MessageClickAction.INTEL_TAB, this);
        this.listInfoParam = null;
    }
    /**
     * Stays hidden until `makeKnown` has added it and given it a timestamp.
     */
    public boolean isHidden() {
        if (super.isHidden()) return true;
        return timestamp == null;
    }


    /**
     * Sentinel list-info parameter that `makeMotherKnown` passes with its update message.
     */
    public static Object DISCOVERED_PARAM = new Object();
    /**
     * The fleet that currently carries this plugin as an event listener; both callbacks use it to
     * recognise the mother.
     */
    protected CampaignFleetAPI addedListenerTo = null;
    @Override
    public void advance(float amount) {
        super.advance(amount);
    }

    @Override
    protected void advanceImpl(float amount) {
        CampaignFleetAPI fleet = (CampaignFleetAPI)entity;
        // Spawn the mother station around the placeholder once the manager is awake
        if (fleet != null && !fleet.hasTag("CTBEmberMother") && !CTBRebelBaseManager.getInstance().getSleep()) {
            initMother();
        }
        // Trace of the first active frame: `fleet` is the placeholder, `initMother` changes
        // `entity`, and the listener goes onto the placeholder. On the next frame it moves to the
        // mother, since `addedListenerTo` no longer matches.
        if (fleet != null && addedListenerTo != fleet) {
            if (addedListenerTo != null) {
                addedListenerTo.removeEventListener(this);
            }
            fleet.addEventListener(this);
            addedListenerTo = fleet;
        }
    }
    public void makeKnown() {
        makeKnown(null);
    }
    /**
     * Sends the discovery update even if the intel was already known, because `makeKnown` does
     * nothing in that case.
     */
    public void makeMotherKnown() {
        makeKnown();
        sendUpdateIfPlayerHasIntel(DISCOVERED_PARAM, false);
    }
    /**
     * Only acts before the player can see the intel. It removes and re-adds the intel so the intel
     * manager registers it and gives it a timestamp, passing `text == null` as the second argument
     * of `addIntel`.
     */
    public void makeKnown(TextPanelAPI text) {
        if (getPlayerVisibleTimestamp() == null) {
            Global.getSector().getIntelManager().removeIntel(this);
            Global.getSector().getIntelManager().addIntel(this, text == null, text);
        }
    }

    /**
     * Undoes the constructor's sector-wide listener and combat item registration, and removes this
     * object from the sector's scripts.
     */
    protected void notifyEnding() {
        super.notifyEnding();
        Global.getSector().getListenerManager().removeListener(this);
        Global.getSector().removeScript(this);
        CjyToolClass.unSetCombatItemData("ctb_rebel","ctb_red_crystal","mother");
    }



    @Override
    protected void notifyEnded() {
        super.notifyEnded();
    }

    public boolean runWhilePaused() {
        return false;
    }

    /**
     * Opens and closes bullet indentation without adding any entries.
     */
    protected void addBulletPoints(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color c = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        float pad = 3f;
        float opad = 10f;

        float initPad = pad;
        if (mode == IntelInfoPlugin.ListInfoMode.IN_DESC) initPad = opad;

        bullet(info);
        unindent(info);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color c = getTitleColor(mode);
        info.addPara(getName(), c, 0f);
        addBulletPoints(info, mode);
    }

    /**
     * Stays true until `knowMother` runs, and it selects which set of names, descriptions and tags
     * is shown.
     */
    boolean isUnknow = true;

    public boolean isUnknow() {
        return isUnknow;
    }

    /**
     * Reward paid when the player destroys the mother; it stays zero until `knowMother` sets it.
     */
    float payment =0f;
    /**
     * Must run after `entity` exists, because it renames `entity` right away with the
     * known-station name.
     */
    public void knowMother(float payment){
        isUnknow = false;
        this.payment=payment;
        entity.setName(getStationName());
    }

    private String getStationName(){
        if(isUnknow()){
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_02", false);
        }
        else{
            return CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_03", true);
        }
    }

    /**
     * When the intel is ending, the destroyed suffix takes priority over the discoverable suffix.
     */
    @Override
    public String getName() {
        String base;
        if(isUnknow()){
            base = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_04", false);
        }
        else{
            base = CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_05", false);
        }
        String nickname = entity.getName();

        if (isEnding()) {
            return base + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Destroyed", false);
        }
        if(entity.isDiscoverable()){
            return base + "  - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_06", false);
        }
        return base;
    }

    @Override
    public FactionAPI getFactionForUIColors() {
        return entity.getFaction();
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color h = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        Color tc = Misc.getTextColor();
        float pad = 3f;
        float opad = 10f;
        FactionAPI faction = entity.getFaction();
        info.addImage(faction.getLogo(), width, 128, opad);

        String onOrAt = faction.getDisplayNameHasOrHave();
        if(isUnknow()){
            LabelAPI label;
            label = info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_07", false),
                    opad, faction.getBaseUIColor(),
                    entity.getContainingLocation().getNameWithLowercaseType());
            label.setHighlightColors(entity.getStarSystem().getStar().getLightColor());
            if(!entity.isDiscoverable()){
                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_08", false), opad);
            } else {
                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_09", false), opad);
            }
        }
        else{
            LabelAPI label;
            label = info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_10", false),
                    opad, faction.getBaseUIColor(),
                    faction.getDisplayNameWithArticleWithoutArticle(),
                    entity.getContainingLocation().getNameWithLowercaseType());
            label.setHighlightColors(faction.getBaseUIColor(),entity.getStarSystem().getStar().getLightColor());
            if(!entity.isDiscoverable()){
                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_08", false), opad);
            } else {
                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_11", false), opad);
            }
        }
        if(!isEnding()){
            if(CTBRebelBaseManager.getInstance().taskForceText!=null)info.addPara(CTBRebelBaseManager.getInstance().taskForceText, pad);
            info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_11", false),
                    pad,
                    Global.getSector().getFaction("ctb_trader").getBaseUIColor(),
                    Global.getSector().getFaction("ctb_trader").getDisplayName());
            info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_12", false),
                    pad, h, (int)payment+"");
        }
    }
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }
    /**
     * Always tagged exploration, tagged bounty only once known, and tagged with the current
     * entity's faction id.
     */
    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add(Tags.INTEL_EXPLORATION);
        if(!isUnknow())tags.add(Tags.INTEL_BOUNTY);
        tags.add(entity.getFaction().getId());
        return tags;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        if (entity.isDiscoverable()){
            return system.getCenter();
        }
        return entity;
    }
}
