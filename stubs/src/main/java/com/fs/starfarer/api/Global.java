// Stand-in for the game's Global: the host's current settings, sector, combat engine, sound player, factory and loggers.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings;
    private static SectorAPI sector;
    private static CombatEngineAPI combatEngine;
    private static final SoundPlayerAPI soundPlayer = new SoundPlayerAPI();
    private static final FactoryAPI factory = new FactoryAPI();

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static SectorAPI getSector() {
        return sector;
    }

    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static SoundPlayerAPI getSoundPlayer() {
        return soundPlayer;
    }

    public static FactoryAPI getFactory() {
        return factory;
    }

    /** Combat while a combat engine is set, the campaign while a sector is, else the title screen. */
    public static GameState getCurrentState() {
        if (combatEngine != null) return GameState.COMBAT;
        if (sector != null) return GameState.CAMPAIGN;
        return GameState.TITLE;
    }

    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c);
    }

    /** Host side: the game sets these as it loads, starts a campaign or a battle. */
    public static void setSettings(SettingsAPI s) {
        settings = s;
    }

    public static void setSector(SectorAPI s) {
        sector = s;
    }

    public static void setCombatEngine(CombatEngineAPI e) {
        combatEngine = e;
    }
}
