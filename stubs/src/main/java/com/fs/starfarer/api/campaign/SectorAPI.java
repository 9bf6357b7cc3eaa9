// Stand-in for the game's sector: the campaign's clock, memory, factions, star systems, economy, intel, player fleet and scripts, advanced frame by frame.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectorAPI {
    private final CampaignClockAPI clock = new CampaignClockAPI();
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final MemoryAPI memory = new MemoryAPI();
    private final Map<String, FactionAPI> factions = new HashMap<>();
    private final List<StarSystemAPI> systems = new ArrayList<>();
    private final EconomyAPI economy = new EconomyAPI();
    private final IntelManagerAPI intelManager = new IntelManagerAPI();
    private final CampaignFleetAPI playerFleet = new CampaignFleetAPI("player", "player");
    private float daysSinceEconomyTick;

    public CampaignClockAPI getClock() {
        return clock;
    }

    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    public void removeScript(EveryFrameScript script) {
        scripts.remove(script);
    }

    public List<EveryFrameScript> getScripts() {
        return new ArrayList<>(scripts);
    }

    public MemoryAPI getMemory() {
        return memory;
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    /** The faction of that id, made on first use. */
    public FactionAPI getFaction(String id) {
        return factions.computeIfAbsent(id, FactionAPI::new);
    }

    public FactionAPI getPlayerFaction() {
        return getFaction("player");
    }

    public StarSystemAPI createStarSystem(String name) {
        StarSystemAPI system = new StarSystemAPI(name);
        systems.add(system);
        return system;
    }

    public StarSystemAPI getStarSystem(String name) {
        for (StarSystemAPI s : systems) if (s.getName().equals(name)) return s;
        return null;
    }

    public EconomyAPI getEconomy() {
        return economy;
    }

    public IntelManagerAPI getIntelManager() {
        return intelManager;
    }

    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    /** Host side: one campaign frame. Memory keys expire, the star systems advance, the economy ticks each day, then the scripts run (finished ones are dropped). */
    public void advance(float amount) {
        clock.advance(amount);
        float days = clock.convertToDays(amount);
        memory.advance(days);
        for (StarSystemAPI s : new ArrayList<>(systems)) s.advance(amount);
        daysSinceEconomyTick += days;
        if (daysSinceEconomyTick >= 1f) {
            daysSinceEconomyTick -= 1f;
            economy.tick();
        }
        for (EveryFrameScript s : getScripts()) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
    }
}
