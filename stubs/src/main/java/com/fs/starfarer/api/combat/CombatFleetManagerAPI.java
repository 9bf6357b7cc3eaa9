// Stand-in for the game's combat fleet manager: deploys the ships of one side.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import org.lwjgl.util.vector.Vector2f;

public class CombatFleetManagerAPI {
    private final CombatEngineAPI engine;
    private final int owner;

    CombatFleetManagerAPI(CombatEngineAPI engine, int owner) {
        this.engine = engine;
        this.owner = owner;
    }

    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        ShipAPI ship = new com.fs.starfarer.combat.entities.Ship(member.getVariant(), member.getCaptain(), owner, null, null);
        ship.getLocation().set(location);
        ship.setFacing(facing);
        engine.addEntity(ship);
        return ship;
    }
}
