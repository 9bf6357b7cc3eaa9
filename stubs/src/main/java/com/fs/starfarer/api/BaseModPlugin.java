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

    /** The AI for a missile just launched; null leaves it to the game. */
    public PluginPick<com.fs.starfarer.api.combat.MissileAIPlugin> pickMissileAI(com.fs.starfarer.api.combat.MissileAPI missile,
                                                                                 com.fs.starfarer.api.combat.ShipAPI launchingShip) {
        return null;
    }

    /** The AI for a drone just launched by a drone launcher system; null leaves it the default drone AI. */
    public PluginPick<com.fs.starfarer.api.combat.ShipAIPlugin> pickDroneAI(com.fs.starfarer.api.combat.ShipAPI drone,
                                                                            com.fs.starfarer.api.combat.ShipAPI mothership,
                                                                            com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI system) {
        return null;
    }

    /** The autofire AI for a weapon; null leaves it to the game. */
    public PluginPick<com.fs.starfarer.api.combat.AutofireAIPlugin> pickWeaponAutofireAI(com.fs.starfarer.api.combat.WeaponAPI weapon) {
        return null;
    }
}
