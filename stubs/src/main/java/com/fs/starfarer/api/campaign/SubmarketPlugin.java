// Stand-in for the game's submarket plugin: the class data/campaign/submarkets.csv names for a submarket.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public interface SubmarketPlugin {
    /** Which way goods go: the player buying from the submarket or selling (leaving) to it. */
    enum TransferAction {
        PLAYER_BUY, PLAYER_SELL
    }

    /** Called once the submarket is made; a plugin that keeps its submarket overrides this. */
    default void init(SubmarketAPI submarket) {
    }

    /** Called before the player sees the submarket's cargo; a plugin that restocks overrides this. */
    default void updateCargoPrePlayerInteraction() {
    }

    /** The submarket's cargo (see BaseSubmarketPlugin); null: the submarket keeps its own. */
    default CargoAPI getCargo() {
        return null;
    }

    /** A campaign frame. */
    default void advance(float amount) {
    }
}
