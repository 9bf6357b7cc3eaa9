// Stand-in for the game's BaseModPlugin: the hooks the game calls on a mod's plugin, doing nothing by default.
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onApplicationLoad() throws Exception {
    }

    public void onNewGame() {
    }

    public void onNewGameAfterEconomyLoad() {
    }

    public void onNewGameAfterTimePass() {
    }

    public void onGameLoad(boolean newGame) {
    }
}
