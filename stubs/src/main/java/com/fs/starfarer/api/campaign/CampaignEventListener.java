// Stand-in for the game's campaign event listener: only its despawn reasons are used.
package com.fs.starfarer.api.campaign;

public interface CampaignEventListener {
    enum FleetDespawnReason {
        DESTROYED_BY_BATTLE, PLAYER_FAR_AWAY, REACHED_DESTINATION, NO_REASON_PROVIDED
    }
}
