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
    private float maxStrength = 300f;
    private boolean suppressDeploymentMessages;

    CombatFleetManagerAPI(CombatEngineAPI engine, int owner) {
        this.engine = engine;
        this.owner = owner;
    }

    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        ShipAPI ship = new com.fs.starfarer.combat.entities.Ship(member.getVariant(), member.getCaptain(), owner, null, null);
        ship.setFleetMember(member);
        ship.getLocation().set(location);
        ship.setFacing(facing);
        engine.addEntity(ship);
        deployed.add(member);
        if (!suppressDeploymentMessages) log.info("side " + owner + " deploys " + ship.getHullSpec().getHullId());
        return ship;
    }

    /** Whether deploying a ship goes without its message (the stand-in's message is a log line). */
    public boolean isSuppressDeploymentMessages() {
        return suppressDeploymentMessages;
    }

    public void setSuppressDeploymentMessages(boolean suppress) {
        suppressDeploymentMessages = suppress;
    }

    /** The members this side has deployed. */
    public List<FleetMemberAPI> getDeployedCopy() {
        return new ArrayList<>(deployed);
    }

    /** The deployment points this side may have in the field (300 unless the host sets the battle size). */
    public float getMaxStrength() {
        return maxStrength;
    }

    /** Host side: the battle size of this side. */
    public void setMaxStrength(float maxStrength) {
        this.maxStrength = maxStrength;
    }
}
