// Stand-in for the game's battle: the fleets on each side of a fight in the campaign, as they were when it began, and how one between AI fleets comes out.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class BattleAPI {
    private final List<CampaignFleetAPI> sideOne = new ArrayList<>(), sideTwo = new ArrayList<>();

    /** Host side: a battle between the two sides; every fleet's members are noted as they are now (see FleetDataAPI.getSnapshot). */
    public BattleAPI(List<CampaignFleetAPI> one, List<CampaignFleetAPI> two) {
        sideOne.addAll(one);
        sideTwo.addAll(two);
        for (CampaignFleetAPI f : getBothSides()) f.getFleetData().takeSnapshot();
    }

    /**
     * Host side: the battle is over. The lost members leave their fleets (the snapshots stay), then
     * each fleet's event listeners are told, and once the sector's fleet event listeners; then the
     * fleets left with no ships (but the player's) are removed, destroyed by the battle.
     */
    public void finish(CampaignFleetAPI primaryWinner, List<FleetMemberAPI> lost) {
        for (CampaignFleetAPI f : getBothSides()) for (FleetMemberAPI m : lost) f.getFleetData().removeFleetMember(m);
        for (CampaignFleetAPI f : getBothSides()) f.reportBattleOccurred(primaryWinner, this);
        for (FleetEventListener l : Global.getSector().getListenerManager().getListeners(FleetEventListener.class))
            l.reportBattleOccurred(primaryWinner, primaryWinner, this);
        for (CampaignFleetAPI f : getBothSides())
            if (f.isEmpty() && f != Global.getSector().getPlayerFleet()) f.despawn(CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE, this);
    }

    /**
     * Host side: a battle between AI fleets, fought out by strength (fleet points at the start): the
     * stronger side (side two on a tie) loses W - sqrt(W^2 - L^2) points (Lanchester's square law, W
     * and L the winner's and loser's points) in ships from the end of each fleet's list, each fleet
     * its share, and the weaker side all its ships; then the battle is over (finish).
     */
    public void resolve() {
        float one = points(sideOne), two = points(sideTwo), w = Math.max(one, two), l = Math.min(one, two);
        List<CampaignFleetAPI> winners = one > two ? sideOne : sideTwo, losers = one > two ? sideTwo : sideOne;
        List<FleetMemberAPI> lost = new ArrayList<>();
        for (CampaignFleetAPI f : losers) lost.addAll(f.getFleetData().getMembersListCopy());
        for (CampaignFleetAPI f : winners) {
            float share = (w - (float) Math.sqrt(w * w - l * l)) * f.getFleetPoints() / w;
            List<FleetMemberAPI> members = f.getFleetData().getMembersListCopy();
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).getFleetPointCost() > share) continue;
                share -= members.get(i).getFleetPointCost();
                lost.add(members.get(i));
            }
        }
        finish(winners.get(0), lost);
    }

    private static float points(List<CampaignFleetAPI> side) {
        float fp = 0f;
        for (CampaignFleetAPI f : side) fp += f.getFleetPoints();
        return fp;
    }

    public List<CampaignFleetAPI> getSideOne() {
        return sideOne;
    }

    public List<CampaignFleetAPI> getSideTwo() {
        return sideTwo;
    }

    public List<CampaignFleetAPI> getBothSides() {
        List<CampaignFleetAPI> out = new ArrayList<>(sideOne);
        out.addAll(sideTwo);
        return out;
    }

    public boolean isPlayerInvolved() {
        return getBothSides().contains(Global.getSector().getPlayerFleet());
    }

    /** The fleets of the side the player is not on, as the battle began (empty without the player). */
    public List<CampaignFleetAPI> getNonPlayerSideSnapshot() {
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (sideOne.contains(player)) return new ArrayList<>(sideTwo);
        if (sideTwo.contains(player)) return new ArrayList<>(sideOne);
        return new ArrayList<>();
    }

    /** The player's share of their side's fleet points at the start (0 without the player). */
    public float getPlayerInvolvementFraction() {
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        List<CampaignFleetAPI> side = sideOne.contains(player) ? sideOne : sideTwo.contains(player) ? sideTwo : null;
        if (side == null) return 0f;
        float total = 0f;
        for (CampaignFleetAPI f : side) total += f.getFleetData().getSnapshotFleetPoints();
        return total <= 0f ? 1f : player.getFleetData().getSnapshotFleetPoints() / total;
    }
}
