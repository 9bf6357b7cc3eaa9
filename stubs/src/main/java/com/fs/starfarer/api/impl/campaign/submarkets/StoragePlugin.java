// Stand-in for the game's StoragePlugin: the storage submarket, which the player may use once paid to unlock.
package com.fs.starfarer.api.impl.campaign.submarkets;

public class StoragePlugin extends BaseSubmarketPlugin {
    private boolean playerPaidToUnlock;

    public void setPlayerPaidToUnlock(boolean playerPaidToUnlock) {
        this.playerPaidToUnlock = playerPaidToUnlock;
    }
}
