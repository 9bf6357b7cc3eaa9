// Stand-in for the game's location: the entities, fleets, tags and scripts of one place (a star system or hyperspace), advanced frame by frame.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;

import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocationAPI {
    private final List<SectorEntityToken> entities = new ArrayList<>();
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();

    /** Puts the entity here (once), taking it from where it was. */
    public void addEntity(SectorEntityToken entity) {
        if (entities.contains(entity)) return;
        if (entity.isAlive()) entity.getContainingLocation().removeEntity(entity);
        entities.add(entity);
        entity.setContainingLocation(this);
    }

    /** Takes the entity out; it still answers with this location, as the one it was in. */
    public void removeEntity(SectorEntityToken entity) {
        if (entities.remove(entity)) entity.setRemoved();
    }

    public List<SectorEntityToken> getAllEntities() {
        return new ArrayList<>(entities);
    }

    /** The entities here of that class. */
    public <T> List<T> getEntities(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public List<SectorEntityToken> getJumpPoints() {
        return new ArrayList<>(getEntities(JumpPointAPI.class));
    }

    /** Custom entities here (ones made by addCustomEntity) with the tag. */
    public List<SectorEntityToken> getCustomEntitiesWithTag(String tag) {
        List<SectorEntityToken> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (e.isCustomEntity() && e.hasTag(tag)) out.add(e);
        return out;
    }

    public boolean isHyperspace() {
        return this == Global.getSector().getHyperspace();
    }

    /** "hyperspace" here; a star system says its own. */
    public String getNameWithLowercaseType() {
        return "hyperspace";
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    /** A script that runs while this location advances. */
    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    public List<EveryFrameScript> getScripts() {
        return new ArrayList<>(scripts);
    }

    public SectorEntityToken addCustomEntity(String id, String name, String type, String factionId) {
        return addCustomEntity(id, name, type, factionId, null);
    }

    /**
     * An entity of a type from data/config/custom_entities.json, of the faction, with the type's
     * "radius" and "tags"; its pluginClass, if any, is created and initialised for it with the params.
     */
    public SectorEntityToken addCustomEntity(String id, String name, String type, String factionId, Object pluginParams) {
        JSONObject spec;
        try {
            spec = Global.getSettings().getMergedJSON("data/config/custom_entities.json").optJSONObject(type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (spec == null) throw new RuntimeException("no custom entity type " + type);
        SectorEntityToken entity = new SectorEntityToken(id, name);
        entity.setCustomEntityType(type);
        entity.setFaction(factionId);
        entity.setRadius((float) spec.optDouble("radius", 0.0));
        for (Object t : spec.optJSONArray("tags", new org.json.JSONArray())) entity.addTag((String) t);
        addEntity(entity);
        String pluginClass = spec.optString("pluginClass", "");
        if (!pluginClass.isEmpty()) {
            CustomCampaignEntityPlugin plugin = (CustomCampaignEntityPlugin) Global.getSettings().newInstance(pluginClass);
            entity.setCustomPlugin(plugin);
            plugin.init(entity, pluginParams);
        }
        return entity;
    }

    /** A terrain entity (debris field, ...); the stand-in keeps no terrain of its own. */
    public SectorEntityToken addTerrain(String terrainId, Object param) {
        SectorEntityToken terrain = new SectorEntityToken(terrainId, terrainId);
        addEntity(terrain);
        return terrain;
    }

    /** An asteroid belt around the focus: a terrain entity on the focus, named as given (the asteroids are not modelled). */
    public SectorEntityToken addAsteroidBelt(SectorEntityToken focus, int numAsteroids, float orbitRadius, float width,
                                             float minOrbitDays, float maxOrbitDays, String terrainId, String optionalName) {
        SectorEntityToken belt = new SectorEntityToken(terrainId, optionalName);
        addEntity(belt);
        belt.setCircularOrbit(focus, 0f, 0f, (minOrbitDays + maxOrbitDays) / 2f);
        belt.setRadius(orbitRadius + width / 2f);
        return belt;
    }

    /** A ring band around the focus: a terrain entity on the focus reaching out to the band's outer edge (the band is drawn nowhere). */
    public SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture, int bandIndex,
                                         Color color, float bandWidthInEngine, float middleRadius, float orbitDays, String terrainId, String optionalName) {
        SectorEntityToken ring = new SectorEntityToken(terrainId == null ? key : terrainId, optionalName);
        addEntity(ring);
        ring.setCircularOrbit(focus, 0f, 0f, orbitDays);
        ring.setRadius(middleRadius + bandWidthInEngine / 2f);
        return ring;
    }

    /** Puts the fleet here, at the anchor's place plus the offset. */
    public void spawnFleet(SectorEntityToken anchor, float xOffset, float yOffset, CampaignFleetAPI fleet) {
        addEntity(fleet);
        fleet.getLocation().set(anchor.getLocation().x + xOffset, anchor.getLocation().y + yOffset);
    }

    /** Host side: one campaign frame for every entity here, then the scripts (finished ones are dropped). */
    void advance(float amount) {
        for (SectorEntityToken e : new ArrayList<>(entities)) if (e.getContainingLocation() == this) e.advance(amount);
        for (EveryFrameScript s : getScripts()) {
            if (s.isDone()) scripts.remove(s);
            else s.advance(amount);
        }
    }
}
