// Stand-in for the game's combat fleet manager: deploys the ships of one side (with a message unless muted), remembers whom it deployed, and holds the side's deployment points.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class CombatFleetManagerAPI {
    private static final Logger log = Logger.getLogger(CombatFleetManagerAPI.class);
    private final CombatEngineAPI engine;
    private final int owner;
    private final List<FleetMemberAPI> deployed = new ArrayList<>();
    private final List<FleetMemberAPI> reserves = new ArrayList<>();
    private com.fs.starfarer.api.characters.PersonAPI commander;
    private boolean suppressDeploymentMessages;
    private final CombatTaskManagerAPI taskManager = new CombatTaskManagerAPI();
    private final java.util.Map<ShipAPI, DeployedFleetMemberAPI> members = new java.util.HashMap<>();

    /** An order of a type on a deployed member. */
    public static class AssignmentInfo {
        private final CombatAssignmentType type;

        AssignmentInfo(CombatAssignmentType type) {
            this.type = type;
        }

        public CombatAssignmentType getType() {
            return type;
        }
    }

    /** The side's orders (the stand-in keeps one task manager, ally or not). */
    public CombatTaskManagerAPI getTaskManager(boolean ally) {
        return taskManager;
    }

    /** The ship as a deployed member of this side's fleet manager. */
    public DeployedFleetMemberAPI getDeployedFleetMember(ShipAPI ship) {
        return members.computeIfAbsent(ship, DeployedFleetMemberAPI::new);
    }

    CombatFleetManagerAPI(CombatEngineAPI engine, int owner) {
        this.engine = engine;
        this.owner = owner;
    }

    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        ShipAPI ship = new com.fs.starfarer.combat.entities.Ship(member, owner);
        ship.setFleetMember(member);
        ship.getLocation().set(location);
        ship.setFacing(facing);
        // its weapons start along their slots on the ship's facing, its modules on their slots
        for (WeaponAPI w : ship.getAllWeapons()) w.setCurrAngle(facing + w.getSlot().getAngle());
        for (ShipAPI m : ship.getChildModulesCopy()) m.getLocation().set(ship.toWorld(m.getStationSlot().getLocation()));
        engine.addEntity(ship);
        deployed.add(member);
        // the player flies the first ship side 0 deploys, as in the game, unless the host chose one
        if (owner == 0 && engine.getPlayerShip() == null) engine.setPlayerShip(ship);
        if (!suppressDeploymentMessages) log.info("side " + owner + " deploys " + ship.getHullSpec().getHullId());
        return ship;
    }

    /** Deploys a ship of the variant as a new fleet member of this side. */
    public ShipAPI spawnShipOrWing(String variantId, Vector2f location, float facing) {
        return spawnFleetMember(com.fs.starfarer.api.Global.getFactory().createFleetMember(com.fs.starfarer.api.fleet.FleetMemberType.SHIP, variantId), location, facing, 0f);
    }

    /** Whether deploying a ship goes without its message (the stand-in's message is a log line). */
    public boolean isSuppressDeploymentMessages() {
        return suppressDeploymentMessages;
    }

    public void setSuppressDeploymentMessages(boolean suppress) {
        suppressDeploymentMessages = suppress;
    }

    /** The members this side has deployed whose ships are still alive in the battle. */
    public List<FleetMemberAPI> getDeployedCopy() {
        List<FleetMemberAPI> alive = new ArrayList<>();
        for (ShipAPI s : engine.getShips()) {
            if (s.isAlive() && s.getOwner() == owner && deployed.contains(s.getFleetMember())) alive.add(s.getFleetMember());
        }
        return alive;
    }

    /** The deployment points this side may have in the field (the battle size, 300). */
    public int getMaxStrength() {
        return 300;
    }

    /** The deployment points of this side's living ships in the battle that it deployed. */
    public int getCurrStrength() {
        float sum = 0f;
        for (FleetMemberAPI member : getDeployedCopy()) sum += member.getDeploymentPointsCost();
        return Math.round(sum);
    }

    /** The members waiting to be deployed (what the host put there). */
    public List<FleetMemberAPI> getReservesCopy() {
        return new ArrayList<>(reserves);
    }

    public void removeFromReserves(FleetMemberAPI member) {
        reserves.remove(member);
    }

    /** The commander of this side (the host sets it; null when the side has none). */
    public com.fs.starfarer.api.characters.PersonAPI getFleetCommanderPreferPlayer() {
        return commander;
    }
}
