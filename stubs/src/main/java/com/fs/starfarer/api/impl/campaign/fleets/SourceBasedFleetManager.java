// Stand-in for the game's SourceBasedFleetManager: keeps up to maxFleets fleets from a source entity while the player is within range of it, spawning one at a time with a delay after each loss.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

public abstract class SourceBasedFleetManager implements FleetEventListener, EveryFrameScript {
    protected SectorEntityToken source;
    protected float thresholdLY;
    protected int minFleets;
    protected int maxFleets;
    protected float respawnDelay;
    protected List<CampaignFleetAPI> fleets = new ArrayList<>();
    /** Days until the next fleet may spawn. */
    protected float respawnDaysLeft;

    public SourceBasedFleetManager(SectorEntityToken source, float thresholdLY, int minFleets, int maxFleets, float respawnDelay) {
        this.source = source;
        this.thresholdLY = thresholdLY;
        this.minFleets = minFleets;
        this.maxFleets = maxFleets;
        this.respawnDelay = respawnDelay;
    }

    /** A new fleet from the source, already in its location; null when none can be made. */
    protected abstract CampaignFleetAPI spawnFleet();

    /** The first minFleets fleets come at once; after that one every respawnDelay days, up to maxFleets, while the player is within thresholdLY. */
    public void advance(float amount) {
        respawnDaysLeft -= Global.getSector().getClock().convertToDays(amount);
        if (isDone() || Misc.getDistanceToPlayerLY(source) > thresholdLY) return;
        if (fleets.size() < maxFleets && (fleets.size() < minFleets || respawnDaysLeft <= 0f)) {
            CampaignFleetAPI fleet = spawnFleet();
            if (fleet != null) {
                fleets.add(fleet);
                fleet.addEventListener(this);
            }
            respawnDaysLeft = respawnDelay;
        }
    }

    /** Done once the source is gone from its location. */
    public boolean isDone() {
        return source == null || !source.isAlive();
    }

    public boolean runWhilePaused() {
        return false;
    }

    /** A fleet that leaves is no longer counted; a loss in battle restarts the respawn delay. */
    public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
        if (fleets.remove(fleet) && reason == CampaignEventListener.FleetDespawnReason.DESTROYED_BY_BATTLE) respawnDaysLeft = respawnDelay;
    }

    public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
    }
}
