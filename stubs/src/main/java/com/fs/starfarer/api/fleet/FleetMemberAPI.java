// Stand-in for the game's fleet member: a ship (a variant) with a name, a captain, crew, repair state, hull status and the fleet data it belongs to; its stats, with its hull mods applied, give its maximum CR, minimum crew, cargo and fuel capacity.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FleetMemberAPI {
    private final String id = UUID.randomUUID().toString();
    private final FleetMemberType type;
    private ShipVariantAPI variant;
    private PersonAPI captain = new PersonAPI();

    public FleetMemberAPI(FleetMemberType type, ShipVariantAPI variant) {
        this.type = type;
        this.variant = variant;
    }

    /** Unique to this member. */
    public String getId() {
        return id;
    }

    public FleetMemberType getType() {
        return type;
    }

    public ShipVariantAPI getVariant() {
        return variant;
    }

    /** Swaps in the variant (the flags, whether to keep the old one's state, make no difference here). */
    public void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate) {
        this.variant = variant;
        stats = null;
    }

    public ShipHullSpecAPI getHullSpec() {
        return variant.getHullSpec();
    }

    public String getHullId() {
        return variant.getHullSpec().getHullId();
    }

    public PersonAPI getCaptain() {
        return captain;
    }

    public void setCaptain(PersonAPI captain) {
        this.captain = captain;
    }

    // Campaign: the fleet's side, flagship mark, name, crew and repair state.
    private final FleetMemberStatusAPI status = new FleetMemberStatusAPI();
    private final RepairTrackerAPI repairTracker = new RepairTrackerAPI(this, status);
    private final CrewCompositionAPI crewComposition = new CrewCompositionAPI();
    private int owner;
    private boolean flagship;
    private String shipName;
    private FleetDataAPI fleetData;

    public RepairTrackerAPI getRepairTracker() {
        return repairTracker;
    }

    public FleetMemberStatusAPI getStatus() {
        return status;
    }

    public boolean isMothballed() {
        return repairTracker.isMothballed();
    }

    /** Its hull is not whole. */
    public boolean needsRepairs() {
        return status.needsRepairs();
    }

    public boolean isFighterWing() {
        return type == FleetMemberType.FIGHTER_WING;
    }

    /** The commander of the fleet it is in, or null. */
    public PersonAPI getFleetCommander() {
        return fleetData == null || fleetData.getFleet() == null ? null : fleetData.getFleet().getCommander();
    }

    public CrewCompositionAPI getCrewComposition() {
        return crewComposition;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setAlly(boolean ally) {
    }

    public boolean isFlagship() {
        return flagship;
    }

    public void setFlagship(boolean flagship) {
        this.flagship = flagship;
    }

    public String getShipName() {
        return shipName;
    }

    public void setShipName(String shipName) {
        this.shipName = shipName;
    }

    /** The fleet data it is in, or null. */
    public FleetDataAPI getFleetData() {
        return fleetData;
    }

    /** Host side: set as fleet data adds or removes it. */
    public void setFleetData(FleetDataAPI fleetData) {
        this.fleetData = fleetData;
    }

    /** The commander whose skills would count for this ship's stats, and the fleet data they come with. */
    public void setFleetCommanderForStats(PersonAPI commander, FleetDataAPI fleetData) {
    }

    private MutableShipStatsAPI stats;
    /** The hull mods the stats were made with. */
    private List<String> statsMods;

    /** Its variant's hull mods applied again to fresh stats. */
    public void updateStats() {
        stats = new MutableShipStatsAPI(variant);
        statsMods = new ArrayList<>(variant.getHullMods());
        for (String id : statsMods) {
            HullModSpecAPI spec = Global.getSettings().getHullModSpec(id);
            if (spec != null && spec.getEffect() != null) spec.getEffect().applyEffectsBeforeShipCreation(getHullSpec().getHullSize(), stats, id);
        }
    }

    /** Its stats, with its variant's hull mods applied (made again by updateStats, or once its hull mods changed). */
    MutableShipStatsAPI stats() {
        if (stats == null || !statsMods.equals(new ArrayList<>(variant.getHullMods()))) updateStats();
        return stats;
    }

    /** The hull's fleet points. */
    public int getFleetPointCost() {
        return (int) getHullSpec().getFleetPoints();
    }

    /** Deploying costs the hull's supplies to recover. */
    public float getDeploymentPointsCost() {
        return getHullSpec().getSuppliesToRecover();
    }

    public float getMinCrew() {
        return stats().getMinCrewMod().computeEffective(getHullSpec().getMinCrew());
    }

    public float getMaxCrew() {
        return getHullSpec().getMaxCrew();
    }

    public float getCargoCapacity() {
        return stats().getCargoMod().computeEffective(getHullSpec().getCargo());
    }

    public float getFuelCapacity() {
        return stats().getFuelMod().computeEffective(getHullSpec().getFuel());
    }
}
