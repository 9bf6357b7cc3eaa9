// Stand-in for the game's sector: the campaign's clock, memory, persistent data, factions, star systems, hyperspace, economy, intel, important people, listeners, UI, the player (person, character data and fleet) and scripts, advanced frame by frame.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.EconomyTickListener;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.RelationshipAPI;
import com.fs.starfarer.api.impl.campaign.CoreReputationPlugin;
import com.fs.starfarer.api.impl.campaign.shared.SharedData;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectorAPI {
    /** The host's list of factions: each row's "faction" column names a data/world/factions/ID.faction file. */
    public static final String FACTIONS_CSV = "data/world/factions/factions.csv";
    private final CampaignClockAPI clock = new CampaignClockAPI();
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final MemoryAPI memory = new MemoryAPI();
    private final Map<String, Object> persistentData = new HashMap<>();
    private final Map<String, FactionAPI> factions = new LinkedHashMap<>();
    private final List<StarSystemAPI> systems = new ArrayList<>();
    private final LocationAPI hyperspace = new LocationAPI();
    private final EconomyAPI economy = new EconomyAPI();
    private final IntelManagerAPI intelManager = new IntelManagerAPI();
    private final ImportantPeopleAPI importantPeople = new ImportantPeopleAPI();
    private final ListenerManagerAPI listenerManager = new ListenerManagerAPI();
    private final CampaignUIAPI campaignUI = new CampaignUIAPI();
    private final PersonAPI playerPerson = new PersonAPI(new FullName("", "", FullName.Gender.ANY), "player");
    private final CampaignFleetAPI playerFleet = new CampaignFleetAPI("player", "player");
    private final CharacterDataAPI characterData = new CharacterDataAPI();
    private float daysSinceEconomyTick;
    private int economyTicksThisMonth;
    private int economyMonth = 1;
    private boolean paused;

    public SectorAPI() {
        playerFleet.setCommander(playerPerson);
    }

    public CampaignClockAPI getClock() {
        return clock;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Host side: while paused, advance does nothing. */
    public void setPaused(boolean paused) {
        this.paused = paused;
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

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    /** Data kept with the save, by key. */
    public Map<String, Object> getPersistentData() {
        return persistentData;
    }

    // ---- factions ----

    /** The faction of that id, made on first use (null for a null id). */
    public FactionAPI getFaction(String id) {
        return id == null ? null : factions.computeIfAbsent(id, FactionAPI::new);
    }

    public FactionAPI getPlayerFaction() {
        return getFaction("player");
    }

    /** Every faction the host lists, and any other made so far. */
    public List<FactionAPI> getAllFactions() {
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("faction", FACTIONS_CSV, null);
            for (int i = 0; i < rows.length(); i++) {
                String file = new File(rows.getJSONObject(i).getString("faction")).getName();
                getFaction(file.endsWith(".faction") ? file.substring(0, file.length() - ".faction".length()) : file);
            }
        } catch (IOException e) {
            // no list: only the factions made so far
        }
        return new ArrayList<>(factions.values());
    }

    /**
     * Applies a reputation action (see CoreReputationPlugin.getNewRelationship) to the player's
     * standing with the faction.
     */
    public void adjustPlayerReputation(CoreReputationPlugin.RepActionEnvelope action, String factionId) {
        RelationshipAPI rel = getFaction(factionId).getRelToPlayer();
        rel.setRel(CoreReputationPlugin.getNewRelationship(action, rel.getRel()));
    }

    /** As above, with the person's own standing. */
    public void adjustPlayerReputation(CoreReputationPlugin.RepActionEnvelope action, PersonAPI person) {
        RelationshipAPI rel = person.getRelToPlayer();
        rel.setRel(CoreReputationPlugin.getNewRelationship(action, rel.getRel()));
    }

    // ---- places ----

    public StarSystemAPI createStarSystem(String name) {
        StarSystemAPI system = new StarSystemAPI(name);
        systems.add(system);
        return system;
    }

    public StarSystemAPI getStarSystem(String name) {
        for (StarSystemAPI s : systems) if (s.getName().equals(name)) return s;
        return null;
    }

    public List<StarSystemAPI> getStarSystems() {
        return new ArrayList<>(systems);
    }

    public LocationAPI getHyperspace() {
        return hyperspace;
    }

    /** Where the player's fleet is. */
    public LocationAPI getCurrentLocation() {
        return playerFleet.getContainingLocation();
    }

    // ---- the rest ----

    public EconomyAPI getEconomy() {
        return economy;
    }

    public IntelManagerAPI getIntelManager() {
        return intelManager;
    }

    public ImportantPeopleAPI getImportantPeople() {
        return importantPeople;
    }

    /** The player character's data. */
    public CharacterDataAPI getCharacterData() {
        return characterData;
    }

    public ListenerManagerAPI getListenerManager() {
        return listenerManager;
    }

    public CampaignUIAPI getCampaignUI() {
        return campaignUI;
    }

    private final PersistentUIDataAPI uiData = new PersistentUIDataAPI();

    /** What the campaign UI keeps with the save (the ability bars). */
    public PersistentUIDataAPI getUIData() {
        return uiData;
    }

    public PersonAPI getPlayerPerson() {
        return playerPerson;
    }

    public MutableCharacterStatsAPI getPlayerStats() {
        return playerPerson.getStats();
    }

    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    /** The ids of every fighter wing in the host's data/hulls/wing_data.csv (none without one). */
    public List<String> getAllFighterWingIds() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/hulls/wing_data.csv", null);
            for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i).getString("id"));
        } catch (IOException e) {
            // no wing data
        }
        return out;
    }

    /**
     * Host side: one campaign frame. Memory keys expire, hyperspace, the star systems and the
     * markets advance, the economy ticks each day (its tick listeners told; at a month's end the month's report is paid out, then they hear of the month's end), then the scripts run (finished ones are dropped). While paused
     * (as in a dialog) only the scripts that run while paused do.
     */
    public void advance(float amount) {
        if (paused) {
            for (EveryFrameScript s : getScripts()) if (!s.isDone() && s.runWhilePaused()) s.advance(amount);
            return;
        }
        clock.advance(amount);
        float days = clock.convertToDays(amount);
        memory.advance(days);
        hyperspace.advance(amount);
        for (StarSystemAPI s : new ArrayList<>(systems)) s.advance(amount);
        economy.advance(amount);
        daysSinceEconomyTick += days;
        if (daysSinceEconomyTick >= 1f) {
            daysSinceEconomyTick -= 1f;
            economy.tick();
            for (EconomyTickListener l : listenerManager.getListeners(EconomyTickListener.class)) l.reportEconomyTick(economyTicksThisMonth);
            economyTicksThisMonth++;
            if (clock.getMonth() != economyMonth) {
                economyMonth = clock.getMonth();
                economyTicksThisMonth = 0;
                // the month's report is paid out and the next begun, then the listeners hear of the month's end
                playerFleet.getCargo().getCredits().add(SharedData.getData().getCurrentReport().getNet());
                SharedData.getData().startNewReport();
                for (EconomyTickListener l : listenerManager.getListeners(EconomyTickListener.class)) l.reportEconomyMonthEnd();
            }
        }
        for (EveryFrameScript s : getScripts()) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
    }
}
