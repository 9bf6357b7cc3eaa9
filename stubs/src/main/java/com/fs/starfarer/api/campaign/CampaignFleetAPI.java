// Stand-in for the game's campaign fleet: a sector entity with members, cargo, a commander, abilities, an AI, scripts, event listeners and assignments; it travels toward its current assignment's target, through the jump points to another location.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.ai.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.ai.FleetAssignmentDataAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.HullModSpecAPI;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CampaignFleetAPI extends SectorEntityToken {
    /** How far a fleet travels in a day. */
    public static final float TRAVEL_PER_DAY = 1000f;
    private final FleetDataAPI fleetData = new FleetDataAPI(this);
    private final CargoAPI cargo = new CargoAPI(this);
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final LinkedList<FleetAssignmentDataAPI> assignments = new LinkedList<>();
    private final List<FleetEventListener> eventListeners = new ArrayList<>();
    private final Map<String, AbilityPlugin> abilities = new LinkedHashMap<>();
    private final StatBonus detectedRangeMod = new StatBonus();
    private CampaignFleetAIAPI ai = new CampaignFleetAIAPI(this);
    private PersonAPI commander;
    private BattleAPI battle;
    private boolean despawning, stationMode;
    /** When it last advanced: a fleet that jumped into a location advanced later in the frame does not advance twice. */
    private long advancedAt = -1;

    /** Host side: an empty fleet of the faction. */
    public CampaignFleetAPI(String factionId, String name) {
        super(name, name);
        setFaction(factionId);
    }

    /** The fleet's faction, and with includeCaptains its commander's and its captains' too. */
    public void setFaction(String factionId, boolean includeCaptains) {
        setFaction(factionId);
        if (!includeCaptains) return;
        if (commander != null) commander.setFaction(factionId);
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) {
            if (m.getCaptain() != null && !m.getCaptain().isDefault()) m.getCaptain().setFaction(factionId);
        }
    }

    public FleetDataAPI getFleetData() {
        return fleetData;
    }

    /** The stand-in computes the fleet's figures as they are read, so there is nothing to sync. */
    public void forceSync() {
    }

    /** What the fleet's ships use as it travels. */
    public com.fs.starfarer.api.fleet.FleetLogisticsAPI getLogistics() {
        return new com.fs.starfarer.api.fleet.FleetLogisticsAPI(this);
    }

    /** The supplies the fleet's ships cost a day to keep: each hull's supplies a month over 30 days. */
    public float getTotalSupplyCostPerDay() {
        float s = 0f;
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) s += m.getHullSpec().getSuppliesPerMonth() / 30f;
        return s;
    }

    public CargoAPI getCargo() {
        return cargo;
    }

    /** The first member marked as flagship, or null. */
    public FleetMemberAPI getFlagship() {
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) if (m.isFlagship()) return m;
        return null;
    }

    public List<FleetMemberAPI> getMembersWithFightersCopy() {
        return fleetData.getMembersListCopy();
    }

    public boolean isEmpty() {
        return fleetData.getMembersListCopy().isEmpty();
    }

    /** How many ships (fighter wings not counted). */
    public int getFleetSizeCount() {
        int n = 0;
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) if (m.getType() != FleetMemberType.FIGHTER_WING) n++;
        return n;
    }

    /** The members' fleet points added up. */
    public int getFleetPoints() {
        int fp = 0;
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) fp += m.getFleetPointCost();
        return fp;
    }

    public PersonAPI getCommander() {
        return commander;
    }

    public void setCommander(PersonAPI commander) {
        this.commander = commander;
        if (commander != null) commander.setFleet(this);
    }

    /** Modifies the range at which others detect the fleet. */
    public StatBonus getDetectedRangeMod() {
        return detectedRangeMod;
    }

    /** A station does not move. */
    public void setStationMode(boolean stationMode) {
        this.stationMode = stationMode;
    }

    public void setTransponderOn(boolean on) {
    }

    // ---- abilities ----

    /** Gives the fleet the ability (once), switched off: the plugin its abilities.csv row names, or the host's plain on/off one. */
    public void addAbility(String id) {
        if (abilities.containsKey(id)) return;
        com.fs.starfarer.api.loading.AbilitySpecAPI spec = Global.getSettings().getAbilitySpec(id);
        AbilityPlugin a = spec == null || spec.getPluginClass().isEmpty() ? new com.fs.starfarer.api.impl.campaign.abilities.BaseAbilityPlugin()
                : (AbilityPlugin) Global.getSettings().newInstance(spec.getPluginClass());
        a.init(id, this);
        abilities.put(id, a);
    }

    public boolean hasAbility(String id) {
        return abilities.containsKey(id);
    }

    public AbilityPlugin getAbility(String id) {
        return abilities.get(id);
    }

    public void removeAbility(String id) {
        abilities.remove(id);
    }

    public void clearAbilities() {
        abilities.clear();
    }

    // ---- AI ----

    /** The AI, or null for a fleet that does nothing of its own. */
    public CampaignFleetAIAPI getAI() {
        return ai;
    }

    public void setAI(CampaignFleetAIAPI ai) {
        this.ai = ai;
    }

    /** The action text shown while the fleet has no AI. */
    public void setNullAIActionText(String text) {
    }

    /** The battle the fleet is in, or null. */
    public BattleAPI getBattle() {
        return battle;
    }

    // ---- scripts, listeners, assignments ----

    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    public void removeScript(EveryFrameScript script) {
        scripts.remove(script);
    }

    public List<EveryFrameScript> getScripts() {
        return scripts;
    }

    /** The listener is told when the fleet despawns or fights (added once). */
    public void addEventListener(FleetEventListener listener) {
        if (!eventListeners.contains(listener)) eventListeners.add(listener);
    }

    public void removeEventListener(FleetEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays) {
        addAssignment(assignment, target, maxDurationInDays, null);
    }

    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion) {
        assignments.addLast(new FleetAssignmentDataAPI(assignment, target, maxDurationInDays, onCompletion));
    }

    public void addAssignmentAtStart(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion) {
        assignments.addFirst(new FleetAssignmentDataAPI(assignment, target, maxDurationInDays, onCompletion));
    }

    public void clearAssignments() {
        assignments.clear();
    }

    public FleetAssignmentDataAPI getCurrentAssignment() {
        return assignments.peekFirst();
    }

    /** Leaves its location for good, for no given reason. */
    public void despawn() {
        despawn(CampaignEventListener.FleetDespawnReason.NO_REASON_PROVIDED, null);
    }

    /** Leaves its location for good; its event listeners are told why (once). */
    public void despawn(CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (despawning) return;
        despawning = true;
        setExpired(true);
        if (getContainingLocation() != null) getContainingLocation().removeEntity(this);
        for (FleetEventListener l : new ArrayList<>(eventListeners)) l.reportFleetDespawnedToListener(this, reason, param);
    }

    public boolean isDespawning() {
        return despawning;
    }

    /** Host side: tells the event listeners of a battle the fleet was in. */
    public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle) {
        for (FleetEventListener l : new ArrayList<>(eventListeners)) l.reportBattleOccurred(this, primaryWinner, battle);
    }

    /**
     * Host side: each member's hull mods advance in the campaign, the scripts run, then the fleet (unless a station) heads for its current
     * assignment's target (an AI fleet ordered to orbit aggressively or intercept a hostile fleet
     * fights it once there while it is alive and has ships, see BattleAPI.resolve). A target in another location is reached through hyperspace: the fleet
     * goes to its location's nearest jump point (with none, it jumps where it is) and comes out in
     * hyperspace at its star system's place; there it travels to the target's star system and
     * comes out at that system's jump point nearest the target (with none, at its centre). An
     * assignment ends when its time runs out, or for one that ends on arrival when the fleet gets
     * there; it then runs its completion script, and a GO_TO_LOCATION_AND_DESPAWN despawns the fleet.
     */
    @Override
    void advance(float amount) {
        long now = Global.getSector().getClock().getTimestamp();
        if (now == advancedAt) return;
        advancedAt = now;
        super.advance(amount);
        for (AbilityPlugin a : new ArrayList<>(abilities.values())) a.advance(amount);
        for (FleetMemberAPI m : fleetData.getMembersListCopy()) {
            for (String id : new ArrayList<>(m.getVariant().getHullMods())) {
                HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
                if (spec != null && spec.getEffect() != null) spec.getEffect().advanceInCampaign(m, amount);
            }
        }
        for (EveryFrameScript s : new ArrayList<>(scripts)) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
        FleetAssignmentDataAPI a = getCurrentAssignment();
        if (a == null || !isAlive()) return;
        float days = Global.getSector().getClock().convertToDays(amount);
        boolean arrived = false;
        SectorEntityToken target = a.getTarget();
        if (target != null && !stationMode && getOrbit() == null) {
            LocationAPI there = target.getContainingLocation();
            if (there == getContainingLocation()) {
                arrived = travel(target.getLocation(), days);
            } else if (!isInHyperspace()) {
                SectorEntityToken jumpPoint = nearest(getContainingLocation().getJumpPoints(), getLocation());
                if (jumpPoint == null || travel(jumpPoint.getLocation(), days)) {
                    Vector2f at = new Vector2f(getLocationInHyperspace());
                    Global.getSector().getHyperspace().addEntity(this);
                    getLocation().set(at);
                }
            } else if (travel(target.getLocationInHyperspace(), days)) {
                SectorEntityToken jumpPoint = nearest(there.getJumpPoints(), target.getLocation());
                there.addEntity(this);
                getLocation().set(jumpPoint != null ? jumpPoint.getLocation() : ((StarSystemAPI) there).getCenter().getLocation());
            }
        }
        if (arrived && target instanceof CampaignFleetAPI && target.isAlive() && !((CampaignFleetAPI) target).isEmpty()
                && target != Global.getSector().getPlayerFleet() && this != Global.getSector().getPlayerFleet()
                && (a.getAssignment() == FleetAssignment.ORBIT_AGGRESSIVE || a.getAssignment() == FleetAssignment.INTERCEPT)
                && RepLevel.getLevelFor(getFaction().getRelationship(target.getFaction().getId())) == RepLevel.HOSTILE) {
            new BattleAPI(List.of(this), List.of((CampaignFleetAPI) target)).resolve();
            if (!isAlive()) return;
        }
        boolean done = a.advance(days) || (arrived && a.getAssignment().endsOnArrival());
        if (done) {
            assignments.remove(a);
            if (a.getOnCompletion() != null) a.getOnCompletion().run();
            if (a.getAssignment() == FleetAssignment.GO_TO_LOCATION_AND_DESPAWN) {
                despawn(CampaignEventListener.FleetDespawnReason.REACHED_DESTINATION, null);
            }
        }
    }

    /** Moves TRAVEL_PER_DAY a day for the days toward the place; true once there. */
    private boolean travel(Vector2f place, float days) {
        Vector2f to = Vector2f.sub(place, getLocation(), null);
        float step = TRAVEL_PER_DAY * days;
        if (to.length() <= step) {
            getLocation().set(place);
            return true;
        }
        Vector2f.add(getLocation(), (Vector2f) to.scale(step / to.length()), getLocation());
        return false;
    }

    /** Of the entities, the one nearest the place, or null. */
    private static SectorEntityToken nearest(List<SectorEntityToken> entities, Vector2f place) {
        SectorEntityToken best = null;
        for (SectorEntityToken e : entities) {
            if (best == null || Vector2f.sub(e.getLocation(), place, null).length() < Vector2f.sub(best.getLocation(), place, null).length()) best = e;
        }
        return best;
    }
}
