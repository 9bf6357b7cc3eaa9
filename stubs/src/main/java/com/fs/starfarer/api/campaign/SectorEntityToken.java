// Stand-in for the game's sector entity: a thing in a star system (planet, station, custom entity, fleet) with its place, orbit, memory, market, plugin and drops.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class SectorEntityToken {
    public enum VisibilityLevel {
        NONE
    }

    private final String id, name;
    private final Vector2f location = new Vector2f();
    private final MemoryAPI memory = new MemoryAPI();
    private final List<SalvageEntityGenDataSpec.DropData> dropRandom = new ArrayList<>(), dropValue = new ArrayList<>();
    private LocationAPI containingLocation;
    private float facing;
    private MarketAPI market;
    private CustomCampaignEntityPlugin customPlugin;
    private String customDescriptionId;
    private SectorEntityToken orbitFocus;
    private float orbitAngle, orbitRadius, orbitDays;

    /** Host side: an entity not yet in any location. */
    public SectorEntityToken(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Vector2f getLocation() {
        return location;
    }

    public float getFacing() {
        return facing;
    }

    public void setFacing(float facing) {
        this.facing = facing;
    }

    public LocationAPI getContainingLocation() {
        return containingLocation;
    }

    /** Host side: set as the location adds or removes it. */
    void setContainingLocation(LocationAPI location) {
        containingLocation = location;
    }

    public StarSystemAPI getStarSystem() {
        return containingLocation instanceof StarSystemAPI ? (StarSystemAPI) containingLocation : null;
    }

    /** In a location and not removed from it. */
    public boolean isAlive() {
        return containingLocation != null;
    }

    public MemoryAPI getMemory() {
        return memory;
    }

    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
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
        customDescriptionId = id;
    }

    /** Circles the focus at the radius, starting at the angle (degrees), once every orbitDays days. */
    public void setCircularOrbit(SectorEntityToken focus, float angle, float radius, float orbitDays) {
        orbitFocus = focus;
        orbitAngle = angle;
        orbitRadius = radius;
        this.orbitDays = orbitDays;
        placeOnOrbit();
    }

    private void placeOnOrbit() {
        double a = Math.toRadians(orbitAngle);
        location.set(orbitFocus.getLocation().x + orbitRadius * (float) Math.cos(a), orbitFocus.getLocation().y + orbitRadius * (float) Math.sin(a));
    }

    public void addDropRandom(SalvageEntityGenDataSpec.DropData data) {
        dropRandom.add(data);
    }

    public List<SalvageEntityGenDataSpec.DropData> getDropRandom() {
        return dropRandom;
    }

    public List<SalvageEntityGenDataSpec.DropData> getDropValue() {
        return dropValue;
    }

    /** Host side: one campaign frame; the orbit moves, memory keys expire, then the plugin advances. */
    void advance(float amount) {
        float days = Global.getSector().getClock().convertToDays(amount);
        if (orbitFocus != null && orbitDays > 0f) {
            orbitAngle = (orbitAngle + 360f * days / orbitDays) % 360f;
            placeOnOrbit();
        }
        memory.advance(days);
        if (customPlugin != null) customPlugin.advance(amount);
    }
}
