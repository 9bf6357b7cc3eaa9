// Stand-in for the game's StoragePlugin: the storage submarket (whether the player paid to unlock it is kept nowhere).
package com.fs.starfarer.api.impl.campaign.submarkets;

public class StoragePlugin extends BaseSubmarketPlugin {
    public void setPlayerPaidToUnlock(boolean playerPaidToUnlock) {
    }
}
