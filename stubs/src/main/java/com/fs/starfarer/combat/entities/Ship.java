// Stand-in for the game's internal ship class: every ship in battle is one; the mod casts to it to add weapon groups.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.combat.systems.G;

public class Ship extends ShipAPI {
    public Ship(ShipVariantAPI variant, PersonAPI captain, int owner, ShipAPI parentStation, WeaponSlotAPI stationSlot) {
        super(variant, captain, owner, parentStation, stationSlot);
    }

    /** Host side: the ship of a fleet member. */
    public Ship(com.fs.starfarer.api.fleet.FleetMemberAPI member, int owner) {
        super(member.getVariant(), member.getCaptain(), owner, null, null, member);
    }

    public void addGroup(G group) {
        groups.add(group);
    }

    /**
     * The host's own pilot: targets and aims at the nearest enemy, turns toward it and closes to
     * 1000 units, then slows; a retreating ship instead makes for its side's edge (side 0's is
     * below, side 1's above), backing toward it until it has turned.
     */
    public static class BasicShipAI implements ShipAIPlugin {
        private final ShipAPI ship;
        private final ShipwideAIFlags flags = new ShipwideAIFlags();
        private final ShipAIConfig config = new ShipAIConfig();

        public BasicShipAI(ShipAPI ship) {
            this.ship = ship;
        }

        public void advance(float amount) {
            ShipAPI enemy = Global.getCombatEngine().nearestEnemy(ship, ship.getLocation(), Float.MAX_VALUE);
            if (enemy != null) {
                ship.setShipTarget(enemy);
                ship.setMouseTarget(enemy.getLocation());
            }
            if ((enemy == null && !ship.isRetreating()) || ship.getParentStation() != null) return;
            // retreating: straight for the side's edge, far below or above
            float dx = ship.isRetreating() ? 0f : enemy.getLocation().x - ship.getLocation().x;
            float dy = ship.isRetreating() ? (ship.getOwner() == 0 ? -1e6f : 1e6f) : enemy.getLocation().y - ship.getLocation().y;
            float want = (float) Math.toDegrees(Math.atan2(dy, dx));
            float diff = ((want - ship.getFacing()) % 360f + 540f) % 360f - 180f;
            if (diff > 2f) ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
            else if (diff < -2f) ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
            if (ship.isRetreating()) ship.giveCommand(Math.abs(diff) < 90f ? ShipCommand.ACCELERATE : ShipCommand.ACCELERATE_BACKWARDS, null, 0);
            else ship.giveCommand(Math.hypot(dx, dy) > 1000 ? ShipCommand.ACCELERATE : ShipCommand.DECELERATE, null, 0);
        }

        public void setDoNotFireDelay(float amount) {
        }

        public void forceCircumstanceEvaluation() {
        }

        public boolean needsRefit() {
            return false;
        }

        public ShipwideAIFlags getAIFlags() {
            return flags;
        }

        public void cancelCurrentManeuver() {
        }

        public ShipAIConfig getConfig() {
            return config;
        }
    }
}
