/*
 * Runs one hidden rebel station and the raids it launches against systems with "ctb_trader"
 * markets. The constructor places a station fleet and four guard fleets in a star system, picks a
 * target system, and may start a raid at once. The station fleet then runs advanceImpl as a
 * script; on each 20-40 day interval it checks for stuck raids, may retarget, and may launch a new
 * raid. Raid fleets live in one list that getRaidFleets keeps in a person's memory, so every
 * instance shares it. The "raiding" flag lives in CTBRebelBaseManager. raiderListener and the
 * station despawn listener end raids, reveal the base, or pay the player.
 */
package data.scripts.campaign.intel.bases;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.comm.CommMessageAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.DebugFlags;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.RouteLocationCalculator;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.procgen.MarkovNames;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantSeededFleetManager;
import com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantThemeGenerator;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class CTBRebelBaseIntel extends BaseIntelPlugin implements EveryFrameScript, FleetEventListener {

    public static String MEM_FLAG = "$core_pirateBase";

    /**
     * Linear search over every registered intel of this class; returns the first whose system is
     * the same object as the argument, or null if none matches.
     */
    public static CTBRebelBaseIntel getIntelFor(StarSystemAPI system) {
        List<IntelInfoPlugin> intels = Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class);
        for (IntelInfoPlugin intel : intels) {
            if (((CTBRebelBaseIntel) intel).getSystem() == system) {
                return (CTBRebelBaseIntel) intel;
            }
        }
        return null;
    }

    /**
     * Same search as the system overload, but matches the station entity by identity, so it only
     * finds a base whose station fleet is the exact token passed in.
     */
    public static CTBRebelBaseIntel getIntelFor(SectorEntityToken station) {
        List<IntelInfoPlugin> intels = Global.getSector().getIntelManager().getIntel(CTBRebelBaseIntel.class);
        for (IntelInfoPlugin intel : intels) {
            if (((CTBRebelBaseIntel) intel).getEntity() == station) {
                return (CTBRebelBaseIntel) intel;
            }
        }
        return null;
    }

    /**
     * Sentinel passed to sendUpdateIfPlayerHasIntel when the base is revealed; it carries no data
     * and only its identity matters.
     */
    public static Object DISCOVERED_PARAM = new Object();
    public static Logger log = Global.getLogger(CTBRebelBaseIntel.class);

    protected StarSystemAPI system;
    protected SectorEntityToken entity;
    /**
     * elapsedDays and duration are only read by getTimeRemainingFraction; with elapsedDays at 0
     * that returns 1 - 0/45 = 1.
     */
    protected float elapsedDays = 0f;
    protected float duration = 45f;
    /**
     * Drives the "monthly" checks in advanceImpl; each elapsed interval lasts a random 20 to 40
     * in-game days.
     */
    protected IntervalUtil monthlyInterval = new IntervalUtil(20f, 40f);
    protected int raidTimeoutMonths = 0;

    public SectorEntityToken getBase() {
        return entity;
    }

    /**
     * Builds and spawns the station, registers this intel hidden, spawns guards, picks a first
     * target and may start a raid. It ends the intel early with endImmediately if no location or
     * no name can be found.
     */
    public CTBRebelBaseIntel(StarSystemAPI system, String factionId) {
        this.system = system;

        // All seven location types get the same weight of 10, so none is preferred when a
        // candidate spot is drawn.
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap();
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_BELT, 10f);
        weights.put(BaseThemeGenerator.LocationType.IN_ASTEROID_FIELD, 10f);
        weights.put(BaseThemeGenerator.LocationType.IN_RING, 10f);
        weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA, 10f);
        weights.put(BaseThemeGenerator.LocationType.GAS_GIANT_ORBIT, 10f);
        weights.put(BaseThemeGenerator.LocationType.PLANET_ORBIT, 10f);
        weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT, 10f);
        WeightedRandomPicker<BaseThemeGenerator.EntityLocation> locs = BaseThemeGenerator.getLocations(null, system, null, 100f, weights);
        // pick returns null when the system offers no candidate of these types; the intel then
        // ends before any fleet exists.
        BaseThemeGenerator.EntityLocation loc = locs.pick();
        // Assigned before the first early return so the final field is set on every path and
        // getArrowData always has a list to return.
        ArrowData = new ArrayList<>();
        if (loc == null) {
            endImmediately();
            return;
        }

        // The empty fleet is created under the "remnant" faction and only switched to "ctb_rebel"
        // after it is spawned and placed. Its single hull comes from a 20:5 picker, so the small
        // station appears about 80% of the time and the standard one about 20%.
        CampaignFleetAPI fleet = FleetFactoryV3.createEmptyFleet("remnant", "battlestation", null);
        fleet.setId("ctb_rebel_RandomBase");
        WeightedRandomPicker<String> shipPicker = new WeightedRandomPicker<>();
        shipPicker.add("ctb_station1_Small", 20f);
        shipPicker.add("ctb_station1_Standard", 5f);

        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, shipPicker.pick());
        fleet.getFleetData().addFleetMember(member);
        // Starting at maximum combat readiness means the station fights at full strength from its
        // first encounter.
        member.getRepairTracker().setCR(member.getRepairTracker().getMaxCR());

        // These memory flags tune the station's fleet AI: it acts aggressively, does not jump, and
        // may disengage.
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_noJump", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAllowDisengage", true);
        fleet.addTag("neutrino_high");
        // Station mode plus the remnant interaction config makes the fleet behave as a station in
        // encounters rather than as a roaming fleet.
        fleet.setStationMode(true);
        RemnantThemeGenerator.addRemnantStationInteractionConfig(fleet);
        // All abilities are stripped, then only the transponder is re-added and switched on. The
        // detected range also gets a flat +10000 under the "gen" source.
        fleet.clearAbilities();
        fleet.addAbility("transponder");
        fleet.getAbility("transponder").activate();
        fleet.getDetectedRangeMod().modifyFlat("gen", 10000f);
        // With no AI the station never moves by itself; its motion comes only from the orbit set
        // below.
        fleet.setAI(null);
        AICoreOfficerPlugin officerPlugin = Misc.getAICoreOfficerPlugin("alpha_core");
        fleet.setCommander(officerPlugin.createPerson("alpha_core", fleet.getFaction().getId(), new Random()));

        // The fleet is first spawned at the system's first entity, because it needs to be in the
        // system before it can be moved. It is then placed either on the picked orbit, which is
        // also pointed back at the fleet, or at the picked fixed point.
        StarSystemAPI dummy = system;
        dummy.spawnFleet(dummy.getAllEntities().get(0), 0f, 0f, fleet);
        if (loc.orbit != null) {
            fleet.setOrbit(loc.orbit);
            loc.orbit.setEntity(fleet);
        } else {
            fleet.setOrbit(null);
            fleet.getLocation().set(loc.location);
        }

        entity = fleet;
        fleet.setFaction("ctb_rebel");

        // generateName gives up after 10 attempts and returns null. In that case the already
        // spawned station is despawned before the intel ends, so no nameless fleet is left behind.
        String name = generateName();

        if (name == null) {
            fleet.despawn();
            endImmediately();
            return;
        }
        entity.setName(name);
        BaseThemeGenerator.convertOrbitWithSpin(entity, -5f);
        // A sensor profile of 1 and the discoverable flag keep the station hard to find until
        // makeKnown clears both.
        entity.setSensorProfile(1f);
        entity.setDiscoverable(true);

        // The intel is registered without a message, and the timestamp is nulled straight after,
        // so isHidden reports it hidden until makeKnown re-adds it.
        Global.getSector().getIntelManager().addIntel(this, true);

        this.timestamp = null;

        // Four guard fleets at levels 2, 2, 4 and 8, with at least 4, 4, 8 and 12 ships. Their
        // guard scripts use a Float.MAX_VALUE interval, so they keep patrolling rather than being
        // recalled. For example, level 8 is above 5 in createFleet: it becomes level 5 with
        // averageSMods = min(3, 3) = 3, and its ship count is max(12, 2 + 0..9) = 12.
        CampaignFleetAPI fleet1 = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && this.target == Global.getSector().getPlayerFleet().getStarSystem(), false, 2, 4);
        fleet1.addScript(new guardFleetScript(system, fleet1, this.entity, Float.MAX_VALUE, true));
        CampaignFleetAPI fleet2 = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && this.target == Global.getSector().getPlayerFleet().getStarSystem(), false, 2, 4);
        fleet2.addScript(new guardFleetScript(system, fleet2, this.entity, Float.MAX_VALUE, true));
        CampaignFleetAPI fleet3 = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && this.target == Global.getSector().getPlayerFleet().getStarSystem(), false, 4, 8);
        fleet3.addScript(new guardFleetScript(system, fleet3, this.entity, Float.MAX_VALUE, true));
        CampaignFleetAPI fleet4 = createFleet(system, Misc.random, !Global.getSector().getPlayerFleet().isInHyperspace() && this.target == Global.getSector().getPlayerFleet().getStarSystem(), false, 8, 12);
        fleet4.addScript(new guardFleetScript(system, fleet4, this.entity, Float.MAX_VALUE, true));

        // Attaching this intel as a script on the station makes the sector call its advance while
        // the fleet exists.
        fleet.addScript(this);

        // Replaces the spinning orbit with a circular one around the same focus, angle and radius,
        // taking 240 days per revolution.
        fleet.setCircularOrbit(fleet.getOrbitFocus(), fleet.getCircularOrbitAngle(), fleet.getCircularOrbitRadius(), 240f);

        updateTarget();

        // Marks the system center so other base placement that checks this flag treats the system
        // as recently used.
        system.getCenter().getMemoryWithoutUpdate().set(PirateBaseManager.RECENTLY_USED_FOR_BASE, true);

        // A raid is attempted right away, but only if updateTarget found a target and the manager
        // is not already raiding.
        if (target != null && canStartNewRaid()) {
            startRaid(target);
        }
        // These payment and drop settings are applied to the station fleet; the drop group has a
        // value of 800.
        fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT2_KEY, true);
        fleet.addDropRandom("ctb_mother_drop3", 800);

        // Registers combat item data under the "base" key. notifyEnding undoes it with the same
        // faction, item and key.
        CjyToolClass.setCombatItemData("ctb_rebel", "ctb_red_crystal", 256, "base", true);
    }

    @Override
    public boolean isHidden() {
        // Hidden either for the base plugin's own reasons or while timestamp is null, which the
        // constructor forces until the base is made known.
        if (super.isHidden()) {
            return true;
        }
        return timestamp == null;
    }
    /**
     * True after a raid ends with all its fleets removed (stopRaid(true)); reset to false when a
     * new raid's fleets are created. createSmallDescription reads it.
     */
    boolean raiderDefeated = false;

    /**
     * Forgets the current raid fleets by clearing the shared list, removes the map arrows and
     * drops the manager's raiding flag. The fleets themselves are not despawned here; they keep
     * their own scripts.
     */
    public void stopRaid(boolean raiderDefeated) {
        List<CampaignFleetAPI> raidFleets = getRaidFleets();
        if (!raidFleets.isEmpty()) {
            raidFleets.clear();
        }
        ArrowData.clear();
        CTBRebelBaseManager.getInstance().setRaiding(false);
        // The dev-mode message is posted whenever the defeated flag changes value, in either
        // direction. Repeated calls with the same value stay silent.
        if (this.raiderDefeated != raiderDefeated) {
            CjyToolClass.addCampaignMessageInDev("余烬突袭舰队全灭，突袭结束", "余烬突袭舰队全灭，突袭结束");
        }
        this.raiderDefeated = raiderDefeated;
    }

    /**
     * Escalation counter. startRaid raises it by one (capped at 5) before building fleets and by
     * one more after a successful launch. It goes 0 → 1/2 → 3/4 → 5/6, then stays at 5/6 on every
     * later raid. getPayment and the reveal check in raiderListener both read it.
     */
    int raidLevel = 0;
    public static final String CTB_PAYMENT_KEY = "$CTB_Payment";
    public static final String CTB_PAYMENT2_KEY = "$CTB_Payment2";
    public static final String CTB_RAIDER_KEY = "$CTB_isRaider";//突袭舰队

    /**
     * Launches a raid on the target system. It aborts through stopRaid(false) if the target has no
     * "ctb_trader" market, if either jump point is missing, or if no raid fleet could be built.
     */
    public void startRaid(StarSystemAPI target) {
        List<CampaignFleetAPI> raidFleets = getRaidFleets();
        // The shared list is emptied first, so fleets from an earlier raid stop counting toward
        // this one.
        raidFleets.clear();

        boolean hasTargets = false;
        for (final MarketAPI curr : Misc.getMarketsInLocation(target)) {
            if (curr.getFaction().getId().equals("ctb_trader")) {
                hasTargets = true;
                break;
            }
        }
        if (!hasTargets) {
            stopRaid(false);
            return;
        }
        CTBRebelBaseManager.getInstance().setRaiding(true);

        // nearest jump point to the base in its own system
        JumpPointAPI gather = null;
        List<JumpPointAPI> points = system.getEntities(JumpPointAPI.class);
        float min = Float.MAX_VALUE;
        for (JumpPointAPI curr : points) {
            float dist = Misc.getDistance(this.entity.getLocation(), curr.getLocation());
            if (dist < min) {
                min = dist;
                gather = curr;
            }
        }
        // The nearest own jump point and the target-side jump point are only checked for null
        // here. A route lacking either end cancels the raid before any fleet is built.
        SectorEntityToken raidJump = RouteLocationCalculator.findJumpPointToUse(getFactionForUIColors(), target.getCenter());

        if ((gather == null) || (raidJump == null)) {
            stopRaid(false);
            return;
        }

        Random random = new Random();
        // Worked example of the first raid: raidLevel goes 0 → 1 and fleetNum = min(5, 3) = 3.
        // Each fleet is built as a raider at level 1 with at least 4 ships. The third raid reaches
        // level 5 and sends min(5, 7) = 5 fleets.
        raidLevel = Math.min(5, raidLevel + 1);
        int fleetNum = Math.min(5, (raidLevel + 2));
        for (int i = 0; i < fleetNum; i++) {
            // Raid fleets are spawned inside the target system itself, at one of its jump points,
            // not at the base.
            CampaignFleetAPI raidFleet = createFleet(target, random, !Global.getSector().getPlayerFleet().isInHyperspace() && target == Global.getSector().getPlayerFleet().getStarSystem(), true, raidLevel, 4);
            if (raidFleet != null) {
                raidFleets.add(raidFleet);
            }
        }
        CjyToolClass.addCampaignMessageInDev("新的余烬突袭开始，舰队数量" + fleetNum, "新的余烬突袭开始，舰队数量" + fleetNum);
        raiderDefeated = false;
        // If createFleet returned null for every fleet, the raid is dropped. raidLevel keeps its
        // first increment but skips the second.
        if (raidFleets.isEmpty()) {
            stopRaid(false);
            return;
        }
        // When the manager's getFindMother value is positive, each launched raid is reported to
        // the manager as a battle with weight 0.20.
        if (CTBRebelBaseManager.getFindMother() > 0) {
            CTBRebelBaseManager.getInstance().reportBattle(.20f);
        }
        // The launch time is what the 60-day stuck check and the rebelAttackDelay gate in
        // advanceImpl measure against.
        raidTimeStamp = Global.getSector().getClock().getTimestamp();
        raidLevel += 1;
        // One arrow from the station to the target's hyperspace anchor shows the raid on the
        // sector map until stopRaid clears it.
        ArrowData.add(new ArrowData(entity, target.getHyperspaceAnchor()));

    }

    /**
     * Returns the single raid-fleet list stored under "$CTBRebelRaidFleets" in the memory of
     * CjyToolClass.getCharaBeta()'s person, creating and storing an empty list on first use.
     * Because it is static and keyed there, all bases share the same list.
     */
    public static List<CampaignFleetAPI> getRaidFleets() {
        PersonAPI beta = CjyToolClass.getCharaBeta().getPerson();
        if (beta.getMemoryWithoutUpdate().contains("$CTBRebelRaidFleets")) {
            return (List<CampaignFleetAPI>) beta.getMemoryWithoutUpdate().get("$CTBRebelRaidFleets");
        }
        List<CampaignFleetAPI> fleets = new ArrayList<>();
        beta.getMemoryWithoutUpdate().set("$CTBRebelRaidFleets", fleets);
        return fleets;
    }

    /**
     * Builds and spawns one rebel fleet in the given system through FleetFactoryV3. The explicit
     * addShips list sets the composition, since combatPts is only 1. It also tags raiders, sets a
     * commander and sets the drops. Precondition: level must be at least 1, because nextInt(2 *
     * level) rejects 0. It returns null if the factory yields no fleet.
     */
    public CampaignFleetAPI createFleet(StarSystemAPI system, Random random, boolean playerInSys, boolean isRaider, int level, int minMemberNum) {
        int combatPoints = 1;
        String type = "patrolSmall";
        FleetParamsV3 params = new FleetParamsV3(
                getBase().getMarket(),
                system.getLocation(),
                "ctb_rebel",
                1f, // qualityOverride
                type,
                combatPoints, // combatPts
                0f, // freighterPts
                0f, // tankerPts
                0f, // transportPts
                0f, // linerPts
                0f, // utilityPts
                1.5f // qualityMod
        );
        params.random = random;
        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>(random);
        picker.add("ctb_gaecof_auto_Standard", 10f);
        picker.add("ctb_gaecof_auto_Release", 10f);
        picker.add("ctb_bexhed_auto_Standard", 10f);
        picker.add("ctb_bexhed_auto_Release", 10f);
        picker.add("ctb_gaecof2_auto_Standard", 10f);
        picker.add("ctb_gaecof2_auto_Release", 10f);
        picker.add("ctb_bexhed2_auto_Standard", 10f);
        picker.add("ctb_bexhed2_auto_Release", 10f);

        // With old energy-core ships enabled, the main picker grows from 8 to 16 equally weighted
        // variants, so old variants make up half the picks.
        if (CTBModPlugin.useOldEnergyCoreShip) {
            picker.add("ctb_bexhed2_auto_old_Standard", 10f);
            picker.add("ctb_bexhed_auto_old_Standard", 10f);
            picker.add("ctb_gaecof2_auto_old_Standard", 10f);
            picker.add("ctb_gaecof_auto_old_Standard", 10f);
            picker.add("ctb_bexhed2_auto_old_Release", 10f);
            picker.add("ctb_bexhed_auto_old_Release", 10f);
            picker.add("ctb_gaecof2_auto_old_Release", 10f);
            picker.add("ctb_gaecof_auto_old_Release", 10f);
        }
        // Raiders are capped one level earlier than other fleets, and the surplus turns into
        // average s-mods, at most 3. A level 5 raider becomes level 5 with 1 s-mod; a level 6
        // guard becomes level 5 with 1 s-mod; a level 5 guard gets none.
        if (isRaider) {
            if (level > 4) {
                int s = Math.min(3, level - 4);
                level = 5;
                if (s > 0) {
                    params.averageSMods = s;
                }
            }
        } else {
            if (level > 5) {
                int s = Math.min(3, level - 5);
                level = 5;
                if (s > 0) {
                    params.averageSMods = s;
                }
            }
        }
        // Ship count before the floor is 2 to 2*level+1. At level 5 that is 2 + 0..9 = 2..11, and
        // a raider's floor of 4 lifts low rolls to 4.
        int add = 2 + random.nextInt(2 * level);
        add = Math.max(minMemberNum, add);
        params.maxNumShips = add;

        List<String> addShip = new ArrayList<>();
        WeightedRandomPicker<String> picker2 = new WeightedRandomPicker<>(random);
        picker2.add("ctb_gaecof_auto_Release", 10f);
        picker2.add("ctb_bexhed_auto_Release", 10f);
        picker2.add("ctb_gaecof2_auto_Release", 10f);
        picker2.add("ctb_bexhed2_auto_Release", 10f);

        if (CTBModPlugin.useOldEnergyCoreShip) {
            picker2.add("ctb_bexhed2_auto_old_Standard", 10f);
            picker2.add("ctb_bexhed_auto_old_Standard", 10f);
            picker2.add("ctb_gaecof2_auto_old_Standard", 10f);
            picker2.add("ctb_gaecof_auto_old_Standard", 10f);
            picker2.add("ctb_bexhed2_auto_old_Release", 10f);
            picker2.add("ctb_bexhed_auto_old_Release", 10f);
            picker2.add("ctb_gaecof2_auto_old_Release", 10f);
            picker2.add("ctb_gaecof_auto_old_Release", 10f);
        }
        // The list starts with one "Release" variant from picker2 (one of 4, or one of 12 with old
        // ships enabled). It then gets `add` draws from the main picker. pick does not remove
        // entries, so the loop always adds exactly `add` more and the list holds add + 1 variants.
        addShip.add(picker2.pick());
        while (!picker.isEmpty() && add > 0) {
            addShip.add(picker.pick());
            add--;
        }

        params.addShips = addShip;

        // Phase ships are banned and fallback fleet generation is blocked, so the factory keeps to
        // the given ship list.
        params.banPhaseShipsEtc = true;
        params.blockFallback = true;

        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
        if (fleet == null) {
            return null;
        }

        // The fleet appears at a randomly chosen jump point of the system, or at the system center
        // when it has none.
        WeightedRandomPicker<SectorEntityToken> jumpPoints = new WeightedRandomPicker<>(random);
        for (SectorEntityToken j : system.getJumpPoints()) {
            jumpPoints.add(j, 10f);
        }
        SectorEntityToken token = jumpPoints.pick();
        if (token == null) {
            token = system.getCenter();
        }
        system.spawnFleet(token, 0f, 0f, fleet);
        initFleetProperties(random, fleet, false);
        fleet.setFacing(random.nextFloat() * 360f);

        // Raiders get the raider memory flag and a 60-day guard script that patrols the target
        // system and then sends them back to the base to despawn. They also get a listener that
        // removes them from the shared raid list when they fall.
        if (isRaider) {
            fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY, true);//突袭中！
            fleet.addScript(new guardFleetScript(system, fleet, entity, 60f, false));
            fleet.getAI().setActionTextOverride(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_01", false));
            fleet.addEventListener(new raiderListener(fleet));
        }
        fleet.getMemoryWithoutUpdate().set("$sourceId", getBase().getId());
        fleet.setFaction("ctb_rebel", true);
        // The same generated person is both commander and flagship captain.
        // raiderListener.reportBattleOccurred relies on this to detect the flagship's loss.
        PersonAPI cap = creatCap();
        fleet.setCommander(cap);
        fleet.getFlagship().setCaptain(cap);
        fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT_KEY, true);

        // The drop item depends on a boolean in CjyToolClass.getCharaAlpha()'s memory; either way
        // its value equals CjyToolClass.getTotalSize of the fleet.
        if (CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().getBoolean("$CTB_CanBuyDamagedData")) {
            fleet.addDropRandom("ctb_damaged_data", CjyToolClass.getTotalSize(fleet));
        } else {
            fleet.addDropRandom("ctb_damaged_data_temp", CjyToolClass.getTotalSize(fleet));
        }
        return fleet;
    }

    /**
     * Applies shared rebel fleet settings: strips sensor burst and go dark, sets AI memory flags,
     * adds the remnant interaction config and stores a salvage seed. With dormant set, the fleet
     * also goes silent and gets no AI. A null random is replaced with a fresh one.
     */
    public static void initFleetProperties(Random random, CampaignFleetAPI fleet, boolean dormant) {
        if (random == null) {
            random = new Random();
        }

        fleet.removeAbility("sensor_burst");
        fleet.removeAbility("go_dark");
        fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
        fleet.getMemoryWithoutUpdate().set("$sawPlayerTransponderOn", true);
        fleet.getMemoryWithoutUpdate().set("$isPatrol", true);
        fleet.getMemoryWithoutUpdate().set("$cfai_holdVsStronger", true);
        if (dormant) {
            fleet.setTransponderOn(false);
            fleet.getMemoryWithoutUpdate().set("$cfai_makeAllowDisengage", true);
            fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
            fleet.setAI(null);
            fleet.setNullAIActionText("dormant");
        }

        RemnantSeededFleetManager.addRemnantInteractionConfig(fleet);

        // The salvage seed comes from the supplied random, so callers passing a seeded random get
        // repeatable salvage.
        long salvageSeed = random.nextLong();
        fleet.getMemoryWithoutUpdate().set("$salvageSeed", salvageSeed);
    }

    /**
     * Adds one ship of the given variant, skipping null or empty names. When s > 0 and the hull
     * has the "CTBCorePowerLimit" perma mod, the mod is removed and re-added as an s-mod.
     */
    private void addMember(CampaignFleetAPI fleet, String variant, boolean isFlagship, float s) {
        if (variant == null || variant.isEmpty()) {
            return;
        }
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant);
        if (s > 0 && member.getVariant().getPermaMods().contains("CTBCorePowerLimit")) {
            member.getVariant().removePermaMod("CTBCorePowerLimit");
            member.getVariant().addPermaMod("CTBCorePowerLimit", true);
        }
        fleet.getFleetData().addFleetMember(member);
        if (isFlagship) {
            fleet.getFleetData().setFlagship(member);
        }
    }

    /**
     * Alternative builder that assembles the fleet member by member instead of through
     * FleetFactoryV3. s is capped at 1 and only decides whether "CTBCorePowerLimit" becomes an
     * s-mod. The fleet holds one picker2 flagship plus `add` picker ships, and gets no drops. It
     * has the same level ≥ 1 precondition as createFleet.
     */
    public CampaignFleetAPI createFleetV2(StarSystemAPI system, Random random, boolean playerInSys, boolean isRaider, int level, int minMemberNum) {
        int s = 0;
        String type = "patrolSmall";
        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>(random);
        picker.add("ctb_gaecof_auto_Standard", 10f);
        picker.add("ctb_gaecof_auto_Release", 10f);
        picker.add("ctb_bexhed_auto_Standard", 10f);
        picker.add("ctb_bexhed_auto_Release", 10f);
        picker.add("ctb_gaecof2_auto_Standard", 10f);
        picker.add("ctb_gaecof2_auto_Release", 10f);
        picker.add("ctb_bexhed2_auto_Standard", 10f);
        picker.add("ctb_bexhed2_auto_Release", 10f);

        if (CTBModPlugin.useOldEnergyCoreShip) {
            picker.add("ctb_bexhed2_auto_old_Standard", 10f);
            picker.add("ctb_bexhed_auto_old_Standard", 10f);
            picker.add("ctb_gaecof2_auto_old_Standard", 10f);
            picker.add("ctb_gaecof_auto_old_Standard", 10f);
            picker.add("ctb_bexhed2_auto_old_Release", 10f);
            picker.add("ctb_bexhed_auto_old_Release", 10f);
            picker.add("ctb_gaecof2_auto_old_Release", 10f);
            picker.add("ctb_gaecof_auto_old_Release", 10f);
        }
        if (isRaider) {
            if (level > 4) {
                // Unlike createFleet, the surplus level is capped at 1, so any raider above level
                // 4 (or other fleet above 5) gets the same single upgrade.
                s = Math.min(1, level - 4);
                level = 5;
            }
        } else {
            if (level > 5) {
                s = Math.min(1, level - 5);
                level = 5;
            }
        }
        int add = 2 + random.nextInt(2 * level);
        add = Math.max(add, minMemberNum);
        WeightedRandomPicker<String> picker2 = new WeightedRandomPicker<>(random);
        picker2.add("ctb_gaecof_auto_Release", 10f);
        picker2.add("ctb_bexhed_auto_Release", 10f);
        picker2.add("ctb_gaecof2_auto_Release", 10f);
        picker2.add("ctb_bexhed2_auto_Release", 10f);
        if (CTBModPlugin.useOldEnergyCoreShip) {
            picker2.add("ctb_bexhed2_auto_old_Standard", 10f);
            picker2.add("ctb_bexhed_auto_old_Standard", 10f);
            picker2.add("ctb_gaecof2_auto_old_Standard", 10f);
            picker2.add("ctb_gaecof_auto_old_Standard", 10f);
            picker2.add("ctb_bexhed2_auto_old_Release", 10f);
            picker2.add("ctb_bexhed_auto_old_Release", 10f);
            picker2.add("ctb_gaecof2_auto_old_Release", 10f);
            picker2.add("ctb_gaecof_auto_old_Release", 10f);
        }
        CampaignFleetAPI fleet = FleetFactoryV3.createEmptyFleet("ctb_rebel", type, null);
        if (fleet == null) {
            return null;
        }
        addMember(fleet, picker2.pick(), true, s);
        while (add > 0) {
            add--;
            addMember(fleet, picker.pick(), false, s);
        }
        WeightedRandomPicker<SectorEntityToken> jumpPoints = new WeightedRandomPicker<>(random);
        for (SectorEntityToken j : system.getJumpPoints()) {
            jumpPoints.add(j, 10f);
        }
        SectorEntityToken token = jumpPoints.pick();
        if (token == null) {
            token = system.getCenter();
        }
        system.spawnFleet(token, 0f, 0f, fleet);
        initFleetProperties(random, fleet, false);
        fleet.setFacing(random.nextFloat() * 360f);

        if (isRaider) {
            fleet.getMemoryWithoutUpdate().set(CTB_RAIDER_KEY, true);//突袭中！
            fleet.addScript(new guardFleetScript(system, fleet, entity, 60f, false));
            fleet.getAI().setActionTextOverride("突袭中");
            fleet.addEventListener(new raiderListener(fleet));
        }
        fleet.getMemoryWithoutUpdate().set("$sourceId", getBase().getId());
        fleet.setFaction("ctb_rebel", true);
        PersonAPI cap = creatCap();
        fleet.setCommander(cap);
        fleet.getFlagship().setCaptain(cap);
        fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT_KEY, true);
        return fleet;
    }

    /**
     * Makes a random female "ctb_rebel" person with five combat skills at level 1, used as captain
     * and commander of every fleet built here.
     */
    public static PersonAPI creatCap() {
        PersonAPI person = Global.getSector().getFaction("ctb_rebel").createRandomPerson(FullName.Gender.FEMALE);
        person.getStats().setSkillLevel("energy_weapon_mastery", 1f);
        person.getStats().setSkillLevel("coordinated_maneuvers", 1f);
        person.getStats().setSkillLevel("electronic_warfare", 1f);
        person.getStats().setSkillLevel("flux_regulation", 1f);
        person.getStats().setSkillLevel("damage_control", 1f);
        return person;
    }

    public StarSystemAPI getSystem() {
        return system;
    }

    /**
     * The base fleet this intel is registered on as an event listener.
     *
     * @return
     */
    public CampaignFleetAPI getAddedListenerTo() {
        return addedListenerTo;
    }

    /**
     * Remembers which fleet this intel is registered on as a listener, so advanceImpl can move the
     * registration if the station fleet changes.
     */
    protected CampaignFleetAPI addedListenerTo = null;

    @Override
    protected void advanceImpl(float amount) {
        if (isEnded() || isEnding()) {
            return;
        }

        // A missing or dead station ends the intel immediately and marks the system so it is not
        // reused for a base soon.
        if (entity == null || !entity.isAlive()) {
            endImmediately();
            PirateBaseManager.markRecentlyUsedForBase(system);
            return;
        }

        float days = Global.getSector().getClock().convertToDays(amount);

        // The first time the station is in the player's current location while the intel is still
        // hidden, the base is made known and a discovery update is sent.
        if (getPlayerVisibleTimestamp() == null && entity.isInCurrentLocation()) {
            if (isHidden()) {
                makeKnown();
                sendUpdateIfPlayerHasIntel(DISCOVERED_PARAM, false);
            }
        }

        CampaignFleetAPI fleet = (CampaignFleetAPI) entity;

        if (fleet != null && addedListenerTo != fleet) {
            if (addedListenerTo != null) {
                addedListenerTo.removeEventListener(this);
            }
            fleet.addEventListener(this);
            addedListenerTo = fleet;
            fleet.getMemoryWithoutUpdate().set(CTB_PAYMENT2_KEY, true);
        }

        // The target is dropped as soon as none of its markets pass affectsMarket. The next
        // interval then picks a new one because target is null.
        if (target != null && getAffectedMarkets(target).isEmpty()) {
            clearTarget();
        }

        if (DebugFlags.RAID_DEBUG) {
            days *= 100f;
        }

        // In raid debug mode, time runs 100 times faster for this interval only, so a 20-40 day
        // check fires after 0.2-0.4 days.
        monthlyInterval.advance(days);

        if (monthlyInterval.intervalElapsed()) {
            if (CTBRebelBaseManager.getInstance().isRaiding()) {
                // if stuck raiding, stop and re-start
                if (Global.getSector().getClock().getElapsedDaysSince(raidTimeStamp) > 60 || getRaidFleets().size() < 2) {
                    // Stopping here returns without retargeting or launching. For example, if 3
                    // raid fleets launched and 2 were removed, the next interval finds 1 fleet,
                    // ends the raid, and a new raid can only come on a later interval.
                    stopRaid(false);
                    return;
                }
            }
            monthsWithSameTarget++;

            // After more than 6 intervals on the same target, each further interval has a 20%
            // chance to retarget. A null target always retargets.
            if ((monthsWithSameTarget > 6 && (float) Math.random() < .20f) || target == null) {
                updateTarget();
            }

            // Random raids need the manager to have run more than 60 days, plus either more than
            // rebelAttackDelay days since the last raid or dev mode. Dev mode alone bypasses both
            // gates in the launch check below.
            boolean allowRandomRaids = CTBRebelBaseManager.getInstance().getDaysSinceStart() > 60f;
            if (allowRandomRaids && !(Global.getSector().getClock().getElapsedDaysSince(raidTimeStamp) > CTBModPlugin.rebelAttackDelay || Global.getSettings().isDevMode())) {
                allowRandomRaids = false;
            }

            if (target != null && canStartNewRaid() && (Global.getSettings().isDevMode() || allowRandomRaids)) {
                startRaid(target);
            }
        }
    }
    /**
     * Clock timestamp of the last raid launch; 0 until the first raid starts.
     */
    private long raidTimeStamp = 0;

    boolean canStartNewRaid() {
        return !CTBRebelBaseManager.getInstance().isRaiding();
    }

    public void makeKnown() {
        makeKnown(null);
    }
    public boolean known = false;

    /**
     * Reveals the base: clears the discoverable flag and sensor profile, sets known, and
     * re-registers the intel if the player has not seen it. With no text panel the re-add posts no
     * message; with one, the intel is reported through that panel. Every call also calls the
     * manager's addAttackRunner.
     */
    public void makeKnown(TextPanelAPI text) {
        entity.setDiscoverable(null);
        entity.setSensorProfile(null);
        known = true;
        if (getPlayerVisibleTimestamp() == null) {
            Global.getSector().getIntelManager().removeIntel(this);
            Global.getSector().getIntelManager().addIntel(this, text == null, text);
        }
        CTBRebelBaseManager.getInstance().addAttackRunner();
    }

    public float getTimeRemainingFraction() {
        // Fraction of the 45-day duration left; falls linearly from 1 at 0 days to 0 at 45 days.
        float f = 1f - elapsedDays / duration;
        return f;
    }

    @Override
    protected void notifyEnding() {
        super.notifyEnding();

        log.info(String.format("Removing ctb_rebel base at [%s]", system.getName()));

        CjyToolClass.unSetCombatItemData("ctb_rebel", "ctb_red_crystal", "base");
        stopRaid(false);
        clearTarget();
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();

        Global.getSector().getIntelManager().removeIntel(this);
        CTBRebelBaseManager.getInstance().reportDestroyed();
    }

    /**
     * Bounty grows with raidLevel: 80000 at level 0, and 80000 + 6 * 20000 = 200000 once raidLevel
     * has settled at 6.
     */
    public int getPayment() {
        int pay = 80000;
        pay += raidLevel * 20000;
        return pay;
    }

    int payToPlayer = 0;

    private final List<ArrowData> ArrowData;

    @Override
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (addedListenerTo != null && fleet == addedListenerTo) {
            Misc.fadeAndExpire(entity);
            endAfterDelay();

            if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE && param instanceof BattleAPI) {
                BattleAPI battle = (BattleAPI) param;
                if (battle.isPlayerInvolved()) {
                    payToPlayer = getPayment();
                    CTBRebelBaseManager.getInstance().reportBattle(battle.getPlayerInvolvementFraction());
                    if (payToPlayer > 0) {
                        Global.getSector().getPlayerFleet().getCargo().getCredits().add(payToPlayer);

                        CoreReputationPlugin.CustomRepImpact impact = new CoreReputationPlugin.CustomRepImpact();
                        impact.delta = 0.05f;
                        if (impact.delta < 0.01f) {
                            impact.delta = 0.01f;
                        }
                        Global.getSector().adjustPlayerReputation(
                                new CoreReputationPlugin.RepActionEnvelope(CoreReputationPlugin.RepActions.CUSTOM,
                                        impact, null, null, false, true),
                                "ctb_trader");

                        Global.getSector().getCampaignUI().addMessage(
                                CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_01", false),
                                Misc.getTextColor(),
                                Global.getSector().getFaction("ctb_trader").getDisplayName(),
                                payToPlayer + "",
                                Global.getSector().getFaction("ctb_trader").getBaseUIColor(),
                                Misc.getHighlightColor());
                    }

                }
            }

            // Marks the system recently used and posts this intel as a clickable message opening
            // the intel tab. This happens for any despawn of the station, not only player kills.
            PirateBaseManager.markRecentlyUsedForBase(system);

            Global.getSector().getCampaignUI().addMessage(this,
                    CommMessageAPI.MessageClickAction.INTEL_TAB, this);
        }
    }

    @Override
    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
        Color h = Misc.getHighlightColor();
        Color g = Misc.getGrayColor();
        float pad = 3f;
        float opad = 10f;

        float initPad = pad;
        if (mode == ListInfoMode.IN_DESC) {
            initPad = opad;
        }

        bullet(info);
        unindent(info);
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        Color c = getTitleColor(mode);
        info.addPara(getName(), c, 0f);
        addBulletPoints(info, mode);
    }

    public String getSortString() {
        String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
        return base + " " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_02", false);
    }

    /**
     * Title built from the faction's name prefix plus a text-manager string. The suffix shows the
     * ending state, a placeholder while the station is still discoverable, or the station's own
     * name once it is known.
     */
    public String getName() {
        String base = Misc.ucFirst(getFactionForUIColors().getPersonNamePrefix());
        String name = entity.getName();
        if (isEnding()) {
            return base + " " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_02", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Cancel", false);
        }
        if (entity.isDiscoverable()) {
            return base + " " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_02", false) + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_06", false);
        }
        return base + " " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_02", false) + " - " + name;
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

        faction.getDisplayNameHasOrHave();

        {
            LabelAPI label = info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_03", false),
                    opad, faction.getBaseUIColor(),
                    new String[]{faction.getDisplayNameWithArticleWithoutArticle(),
                        entity.getContainingLocation().getNameWithLowercaseType(),
                        Global.getSector().getFaction("ctb_trader").getDisplayName(),});
            Color color = Misc.getTextColor();
            if (entity.getStarSystem().getStar() != null && entity.getStarSystem().getStar().getSpec().getIconColor() != null) {
                color = entity.getStarSystem().getStar().getSpec().getIconColor();
            }
            label.setHighlightColors(faction.getBaseUIColor(), color, Global.getSector().getFaction("ctb_trader").getBaseUIColor());
        }
        if (!entity.isDiscoverable()) {
            info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_08", false),
                    opad);
        } else {
            info.addPara(
                    CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBMotherStationIntel_09", false),
                    opad);
        }

        info.addSectionHeading(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_04", false), faction.getBaseUIColor(), faction.getDarkUIColor(),
                Alignment.MID, opad);

        if (CTBRebelBaseManager.getInstance().isRaiding()) {
            // While the manager reports raiding, the target line only shows if the target still
            // has affected markets and the base is not ending; otherwise the status block is
            // empty.
            if (target != null && !getAffectedMarkets(target).isEmpty() && !isEnding()) {
                info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_05", false), opad,
                        Misc.getTextColor(), new String[]{target.getNameWithLowercaseType()});
            }
        } else if (isEnding()) {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_06", false), opad);
        } else if (raiderDefeated) {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_07", false), opad);
        } else {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_08", false), opad);
        }
        if (payToPlayer > 0) {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_09", false), tc, pad);
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_10", false), pad, h, payToPlayer + "");
        } else if (!isEnding()) {
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_11", false), pad, Global.getSector().getFaction("ctb_trader").getBaseUIColor(), Global.getSector().getFaction("ctb_trader").getDisplayName());
            info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_12", false), pad, h, getPayment() + "");
            if (CTBRebelBaseManager.getInstance().taskForceText != null) {
                info.addPara(CTBRebelBaseManager.getInstance().taskForceText, pad * 2f);
            }
        }
    }

    @Override
    public String getIcon() {
        return Global.getSettings().getSpriteName("intel", "CTB_Rebel_Base");
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Exploration");
        if (!CTBRebelBaseManager.getInstance().rebelUnknow) {
            tags.add("Bounties");
        }
        if (target != null && !Misc.getMarketsInLocation(target, "player").isEmpty()) {
            tags.add("Colony threats");
        }
        tags.add(entity.getFaction().getId());
        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        return ArrowData;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        if (entity.isDiscoverable()) {
            return system.getCenter();
        }
        return entity;
    }

    /**
     * Tries up to 10 Markov names, skipping null results and names starting with "the ". It
     * appends a random postfix and rejects any result longer than 22 characters. Returns null if
     * all 10 attempts fail, which makes the constructor abandon the base.
     */
    protected String generateName() {

        MarkovNames.loadIfNeeded();

        MarkovNames.MarkovNameResult gen = null;

        int attempts = 10;
        for (int i = 0; i < attempts; i++) {
            gen = MarkovNames.generate(null);
            if (gen == null) {
                continue;
            }

            String test = gen.name;
            if (test.toLowerCase().startsWith("the ")) {
                continue;
            }

            String p = pickPostfix();
            if (p != null && !p.isEmpty()) {
                test += " " + p;
            }

            if (test.length() > 22) {
                continue;
            }

            return test;
        }
        return null;
    }

    /**
     * Six text-manager strings added with equal weight, so each postfix has a 1-in-6 chance.
     */
    protected String pickPostfix() {
        WeightedRandomPicker<String> post = new WeightedRandomPicker<>();
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_13", false));
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_14", false));
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_15", false));
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_16", false));
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_17", false));
        post.add(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_18", false));
        return post.pick();
    }
    protected int monthsWithSameTarget = 0;
    protected int monthsAtCurrentTier = 0;
    protected StarSystemAPI target = null;

    /**
     * Picks a new target system. If it is the same as the current one, nothing changes and
     * monthsWithSameTarget keeps counting. Otherwise the target is replaced, the counter reset,
     * and a CTBRebelActiveIntel created for a non-null target with this base.
     */
    public void updateTarget() {
        StarSystemAPI newTarget = pickTarget();
        if (newTarget == target) {
            return;
        }

        clearTarget();
        target = newTarget;
        monthsWithSameTarget = 0;

        if (target != null) {
            CTBRebelActiveIntel pi = new CTBRebelActiveIntel(target, this);
        }
    }

    public StarSystemAPI getTarget() {
        return target;
    }

    protected void clearTarget() {
        if (target != null) {
            target = null;
            monthsWithSameTarget = 0;
        }
    }

    /**
     * Returns the system's markets that pass affectsMarket, in economy order; empty if none do.
     */
    public List<MarketAPI> getAffectedMarkets(StarSystemAPI system) {
        List<MarketAPI> result = new ArrayList<>();
        for (MarketAPI curr : Global.getSector().getEconomy().getMarkets(system)) {
            if (!affectsMarket(curr)) {
                continue;
            }

            result.add(curr);
        }
        return result;
    }

    /**
     * A market counts as affected unless it is hidden, shares the station's faction, or belongs to
     * the player.
     */
    public boolean affectsMarket(MarketAPI market) {
        if (market.isHidden()) {
            return false;
        }

        if (market.getFaction() == entity.getFaction()) {
            return false;
        }

        return !market.getFaction().isPlayerFaction();
    }

    protected StarSystemAPI forceTarget = null;

    /**
     * Weights each system with markets by its eligible "ctb_trader" markets: market size times a
     * distance factor, skipping markets with the "ctb_rebel_activity" condition. A forced target
     * wins whenever it has any eligible "ctb_trader" market. That check comes before the activity
     * skip, so the condition does not block a forced target.
     */
    protected StarSystemAPI pickTarget() {
        WeightedRandomPicker<StarSystemAPI> picker = new WeightedRandomPicker<>();

        boolean forceTargetIsValid = false;

        for (StarSystemAPI system : Global.getSector().getEconomy().getStarSystemsWithMarkets()) {
            float score = 0f;
            for (MarketAPI curr : Global.getSector().getEconomy().getMarkets(system)) {
                if (!affectsMarket(curr)) {
                    continue;
                }
                if (!curr.getFactionId().equals("ctb_trader")) {
                    continue;
                }
                if (system == forceTarget) {
                    forceTargetIsValid = true;
                }

                if (curr.hasCondition("ctb_rebel_activity")) {
                    continue;
                }

                float w = curr.getSize();

                float dist = Misc.getDistanceLY(curr.getLocationInHyperspace(), entity.getLocationInHyperspace());
                // The factor is 1 up to 10 LY, falls by 0.1 per LY after that, and is floored at
                // 0.1. A size-6 market scores 6 at 8 LY, 3 at 15 LY, and 0.6 at 25 LY (1 - 1.5
                // clamped to 0.1).
                float mult = 1f - Math.max(0f, dist - 10f) / 10f;
                if (mult < .1f) {
                    mult = .1f;
                }
                if (mult > 1f) {
                    mult = 1f;
                }
                w *= mult;

                score += w;
            }
            // Every system is added, including those scoring 0; a zero weight gives it no share of
            // the weighted draw.
            picker.add(system, score);
        }

        if (forceTargetIsValid) {
            return forceTarget;
        }

        return picker.pick();
    }

    /**
     * Both penalties depend only on the manager's raiding flag, not on which system this base
     * targets: 0.1 accessibility and 1 stability while any raid runs.
     */
    public float getAccessibilityPenalty() {
        if (CTBRebelBaseManager.getInstance().isRaiding()) {
            return 0.1f;
        }
        return 0f;
    }

    public float getStabilityPenalty() {
        if (CTBRebelBaseManager.getInstance().isRaiding()) {
            return 1f;
        }
        return 0f;
    }

    public SectorEntityToken getEntity() {
        return entity;
    }

    /**
     * Despawns its fleet once the source is null or expired and the player is away. In hyperspace
     * it needs the player to be in a star system or more than 5 LY off; in a system it needs the
     * player in hyperspace or another system. guardFleetScript passes a null source, so only the
     * player-distance test applies.
     */
    private static class fleetRemover implements EveryFrameScript {

        final CampaignFleetAPI fleet;
        final SectorEntityToken source;

        public fleetRemover(CampaignFleetAPI fleet, SectorEntityToken source) {
            this.fleet = fleet;
            this.source = source;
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
            if (done) {
                return;
            }
            if (fleet == null || fleet.isEmpty()) {
                done = true;
                return;
            }
            if (source == null || source.isExpired()) {
                if (fleet.isInHyperspace()) {
                    if (Global.getSector().getPlayerFleet().isInHyperspace()) {
                        if (Misc.getDistanceLY(fleet, Global.getSector().getPlayerFleet()) > 5) {
                            fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                            done = true;
                        }
                    } else {
                        fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                        done = true;
                    }
                } else {
                    if (Global.getSector().getPlayerFleet().isInHyperspace() || Global.getSector().getPlayerFleet().getStarSystem() != fleet.getStarSystem()) {
                        fleet.despawn(CampaignEventListener.FleetDespawnReason.PLAYER_FAR_AWAY, null);
                        done = true;
                    }
                }
            }
        }
    }

    /**
     * Keeps a fleet cycling through the target system's jump points, each visit being travel plus
     * a 10-30 day aggressive orbit. The interval of MaxDays only advances while the fleet has an
     * assignment. Once it elapses, the fleet is sent to the source to despawn and a fleetRemover
     * is attached as a backstop.
     */
    private class guardFleetScript implements EveryFrameScript {

        boolean isDone = false;
        final StarSystemAPI targetSys;
        final CampaignFleetAPI fleet;
        final SectorEntityToken source;
        int index = 0;
        final IntervalUtil interval;
        final boolean guardSource;

        public guardFleetScript(StarSystemAPI sys, CampaignFleetAPI fleet, SectorEntityToken source, float MaxDays, boolean guardSource) {
            this.targetSys = sys;
            this.fleet = fleet;
            this.source = source;
            this.interval = new IntervalUtil(MaxDays, MaxDays);
            this.guardSource = guardSource;
        }

        @Override
        public boolean isDone() {
            return isDone;
        }

        @Override
        public boolean runWhilePaused() {
            return false;
        }

        @Override
        public void advance(float amount) {
            if (isDone) {
                return;
            }
            if (fleet == null || fleet.isEmpty()) {
                isDone = true;
                return;
            }
            // If the source is gone the fleet despawns only when more than 5 LY from the player;
            // nearer fleets keep patrolling.
            if (source == null || source.isExpired()) {
                if (Misc.getDistanceToPlayerLY(fleet) > 5) {
                    fleet.despawn();
                    isDone = true;
                }
            }
            if (fleet.getCurrentAssignment() == null) {
                // patrol the target system's jump points in turn, returning to the source after a full round
                SectorEntityToken target = targetSys.getJumpPoints().get(index);
                index++;
                // When the index wraps, a guarding fleet goes to the source instead of the last
                // jump point. With 3 jump points the visits are JP0, JP1, source, JP0, and so on.
                // With a single jump point every visit goes to the source.
                if (index == targetSys.getJumpPoints().size()) {
                    index = 0;
                    if (guardSource) {
                        target = source;
                    }
                }
                fleet.addAssignment(FleetAssignment.GO_TO_LOCATION, target, 20f);
                fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, target, 10f + (float) Math.random() * 20f);
            } else {
                interval.advance(Global.getSector().getClock().convertToDays(amount));
                if (interval.intervalElapsed()) {
                    fleet.clearAssignments();
                    if (source != null) {
                        fleet.addAssignment(FleetAssignment.GO_TO_LOCATION_AND_DESPAWN, source, 20f);
                    }
                    fleet.addScript(new fleetRemover(fleet, null));
                    isDone = true;
                }
            }
        }
    }

    /**
     * Tracks one raid fleet and removes it from the shared raid list when it is destroyed or
     * crippled. When the list empties it ends the raid as defeated.
     */
    private class raiderListener implements FleetEventListener {

        final CampaignFleetAPI raidfleet;

        public raiderListener(CampaignFleetAPI fleet) {
            this.raidfleet = fleet;
        }

        @Override
        public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
            if (fleet != this.raidfleet) {
                return;
            }
            List<CampaignFleetAPI> raidFleets = getRaidFleets();
            // Only destruction in battle removes the fleet here. A fleet despawned another way
            // stays in the list until the stuck-raid check in advanceImpl clears it.
            if (reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE) {
                raidFleets.remove(fleet);
            }
            if (raidFleets.isEmpty()) {
                CTBRebelBaseManager.getInstance().setRaiding(false);
                stopRaid(true);
                // The base reveals itself to the player only when a raid at level 5 or above is
                // wiped out. It does not do so while the manager has rebelUnknow set, while the
                // base is ending, or once it is already known.
                if (raidLevel >= 5) {
                    if (CTBRebelBaseManager.getInstance().rebelUnknow || isEnding() || known) {
                        return;
                    }
                    makeKnown();
                    entity.setDiscoverable(false);
                    sendUpdateIfPlayerHasIntel(DISCOVERED_PARAM, false);
                    Global.getSector().getCampaignUI().addMessage(
                            CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("CTBRebelBaseIntel_19", false)
                    );
                }
            }
        }

        @Override
        public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
            // A raid fleet counts as beaten if its commander's ship is among those lost, or if
            // losses exceed 60% of the members it lists at report time. For example, 4 lost
            // against 5 listed gives 4 > 3.0, so it is removed.
            if(fleet!=this.raidfleet) return;
            List<CampaignFleetAPI> raidFleets = getRaidFleets();
            int num = 0;
            int total = fleet.getFleetData().getMembersListCopy().size();
            for (FleetMemberAPI member : Misc.getSnapshotMembersLost(fleet)) {
                if (member.getCaptain() == fleet.getCommander()) {
                    raidFleets.remove(fleet);
                    break;
                }
                num++;
            }
            if (num > total * 0.60f) {
                raidFleets.remove(fleet);
            }
            if (raidFleets.isEmpty()) {
                CTBRebelBaseManager.getInstance().setRaiding(false);
                stopRaid(true);
            }

        }
    }
}
