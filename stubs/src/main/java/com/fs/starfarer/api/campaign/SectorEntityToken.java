// Stand-in for the game's sector entity: a thing in a location (planet, station, custom entity, jump point, fleet) with its place, radius, orbit, faction, tags, memory, market, plugin and drops.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SectorEntityToken {
    public enum VisibilityLevel {
        NONE
    }

    private String id, name;
    private final Vector2f location = new Vector2f();
    private final MemoryAPI memory = new MemoryAPI();
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<SalvageEntityGenDataSpec.DropData> dropRandom = new ArrayList<>(), dropValue = new ArrayList<>();
    private LocationAPI containingLocation;
    private float radius;
    private String factionId;
    private MarketAPI market;
    private CustomCampaignEntityPlugin customPlugin;
    private String customEntityType;
    private OrbitAPI orbit;
    private Boolean discoverable;
    private boolean expired;

    /** Host side: an entity not yet in any location. */
    public SectorEntityToken(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Vector2f getLocation() {
        return location;
    }

    public void setLocation(float x, float y) {
        location.set(x, y);
    }

    public void setFacing(float facing) {
    }

    public float getRadius() {
        return radius;
    }

    /** Host side for most entities (planets set theirs). */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public LocationAPI getContainingLocation() {
        return containingLocation;
    }

    /** Set once its location removed it. */
    private boolean removed;

    /** Host side: set as a location adds it. */
    void setContainingLocation(LocationAPI location) {
        containingLocation = location;
        removed = false;
    }

    /** Host side: its location removed it; it still answers with that location. */
    void setRemoved() {
        removed = true;
    }

    public StarSystemAPI getStarSystem() {
        return containingLocation instanceof StarSystemAPI ? (StarSystemAPI) containingLocation : null;
    }

    public boolean isInHyperspace() {
        return containingLocation != null && containingLocation.isHyperspace();
    }

    /** Where it is in hyperspace: its own place there, else its star system's place. */
    public Vector2f getLocationInHyperspace() {
        if (getStarSystem() != null) return getStarSystem().getLocation();
        return location;
    }

    /** In the location the player's fleet is in. */
    public boolean isInCurrentLocation() {
        return isAlive() && containingLocation == Global.getSector().getCurrentLocation();
    }

    /** In a location and not removed from it. */
    public boolean isAlive() {
        return containingLocation != null && !removed;
    }

    /** Set once the entity is gone for good (a despawned fleet). */
    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isStar() {
        return false;
    }

    public MemoryAPI getMemory() {
        return memory;
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    /** The sector's faction of its faction id (none: neutral). */
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId == null ? "neutral" : factionId);
    }

    public void setFaction(String factionId) {
        this.factionId = factionId;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public MarketAPI getMarket() {
        return market;
    }

    public void setMarket(MarketAPI market) {
        this.market = market;
    }

    public CustomCampaignEntityPlugin getCustomPlugin() {
        return customPlugin;
    }

    /** Host side: the plugin of a custom entity's type. */
    void setCustomPlugin(CustomCampaignEntityPlugin plugin) {
        customPlugin = plugin;
    }

    public void setCustomDescriptionId(String id) {
    }

    /** Host side: see LocationAPI.addCustomEntity. */
    void setCustomEntityType(String type) {
        customEntityType = type;
    }

    public boolean isCustomEntity() {
        return customEntityType != null;
    }

    /** Only found once the player's sensors pick it up (null: the default, not discoverable). */
    public boolean isDiscoverable() {
        return Boolean.TRUE.equals(discoverable);
    }

    public void setDiscoverable(Boolean discoverable) {
        this.discoverable = discoverable;
    }

    public void setSensorProfile(Float profile) {
    }

    // ---- orbit ----

    public OrbitAPI getOrbit() {
        return orbit;
    }

    /** Takes a copy of the orbit for this entity and moves there; null leaves it where it is, with no orbit. */
    public void setOrbit(OrbitAPI orbit) {
        if (orbit == null) {
            this.orbit = null;
            return;
        }
        this.orbit = orbit.makeCopy();
        this.orbit.setEntity(this);
        this.orbit.updateLocation();
    }

    public SectorEntityToken getOrbitFocus() {
        return orbit == null ? null : orbit.getFocus();
    }

    /** Circles the focus at the radius, starting at the angle (degrees), once every orbitDays days. */
    public void setCircularOrbit(SectorEntityToken focus, float angle, float radius, float orbitDays) {
        setOrbit(new OrbitAPI(focus, angle, radius, orbitDays));
    }

    /** As setCircularOrbit; which way the entity points is only drawn, so nothing more happens here. */
    public void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float radius, float orbitDays) {
        setCircularOrbit(focus, angle, radius, orbitDays);
    }

    public float getCircularOrbitAngle() {
        return orbit == null ? 0f : orbit.getAngle();
    }

    /** Moves the entity to that angle of its orbit. */
    public void setCircularOrbitAngle(float angle) {
        if (orbit == null) return;
        orbit.setAngle(angle);
        orbit.updateLocation();
    }

    public float getCircularOrbitRadius() {
        return orbit == null ? 0f : orbit.getRadius();
    }

    // ---- drops ----

    public void addDropRandom(SalvageEntityGenDataSpec.DropData data) {
        dropRandom.add(data);
    }

    /** Random drops from the drop group of that id (data/campaign/procgen/drop_groups.csv), with that many chances. */
    public void addDropRandom(String group, int chances) {
        SalvageEntityGenDataSpec.DropData data = new SalvageEntityGenDataSpec.DropData();
        data.group = group;
        data.chances = chances;
        dropRandom.add(data);
    }

    public void addDropValue(SalvageEntityGenDataSpec.DropData data) {
        dropValue.add(data);
    }

    public List<SalvageEntityGenDataSpec.DropData> getDropRandom() {
        return dropRandom;
    }

    public List<SalvageEntityGenDataSpec.DropData> getDropValue() {
        return dropValue;
    }

    /** Host side: one campaign frame; the orbit moves, memory keys expire, then the plugin advances, and a planet's condition-only market. */
    void advance(float amount) {
        float days = Global.getSector().getClock().convertToDays(amount);
        if (orbit != null) orbit.advance(days);
        memory.advance(days);
        if (customPlugin != null) customPlugin.advance(amount);
        if (market != null && market.isPlanetConditionMarketOnly()) market.advance(amount);
    }
}
