// Stand-in for the game's location: the entities and fleets in one place (a star system), advanced frame by frame.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationAPI {
    private final List<SectorEntityToken> entities = new ArrayList<>();

    /** Host side: puts the entity here. */
    public void addEntity(SectorEntityToken entity) {
        entities.add(entity);
        entity.setContainingLocation(this);
    }

    public void removeEntity(SectorEntityToken entity) {
        if (entities.remove(entity)) entity.setContainingLocation(null);
    }

    /** An entity of a type from data/config/custom_entities.json; its pluginClass, if any, is created and initialised for it. */
    public SectorEntityToken addCustomEntity(String id, String name, String type, String factionId) {
        JSONObject spec;
        try {
            spec = Global.getSettings().getMergedJSON("data/config/custom_entities.json").optJSONObject(type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (spec == null) throw new RuntimeException("no custom entity type " + type);
        SectorEntityToken entity = new SectorEntityToken(id, name);
        addEntity(entity);
        String pluginClass = spec.optString("pluginClass", "");
        if (!pluginClass.isEmpty()) {
            CustomCampaignEntityPlugin plugin = (CustomCampaignEntityPlugin) Global.getSettings().newInstance(pluginClass);
            entity.setCustomPlugin(plugin);
            plugin.init(entity, null);
        }
        return entity;
    }

    /** A terrain entity (debris field, ...); the stand-in keeps no terrain of its own. */
    public SectorEntityToken addTerrain(String terrainId, Object param) {
        SectorEntityToken terrain = new SectorEntityToken(terrainId, terrainId);
        addEntity(terrain);
        return terrain;
    }

    /** Puts the fleet here, at the anchor's place plus the offset. */
    public void spawnFleet(SectorEntityToken anchor, float xOffset, float yOffset, CampaignFleetAPI fleet) {
        fleet.getLocation().set(anchor.getLocation().x + xOffset, anchor.getLocation().y + yOffset);
        addEntity(fleet);
    }

    /** Host side: one campaign frame for every entity here. */
    void advance(float amount) {
        for (SectorEntityToken e : new ArrayList<>(entities)) if (e.getContainingLocation() == this) e.advance(amount);
    }
}
