// Stand-in for the game's BaseThemeGenerator: finds free places in a star system (orbits around its star, planets and jump points, or a point far out) and adds entities there.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BaseThemeGenerator {
    /**
     * The kinds of place. The stand-in's locations keep no terrain shapes, so the kinds inside terrain (belts, rings,
     * fields, nebulae) have no places here and only the orbits and the outer system do.
     */
    public enum LocationType {
        STAR_ORBIT, GAS_GIANT_ORBIT, JUMP_ORBIT, PLANET_ORBIT, IN_ASTEROID_BELT, IN_ASTEROID_FIELD, IN_RING, IN_SMALL_NEBULA, OUTER_SYSTEM
    }

    /** A place: an orbit to put an entity on, or else a fixed point. */
    public static class EntityLocation {
        public LocationType type;
        public OrbitAPI orbit;
        public Vector2f location;
    }

    /** An entity added at a place. */
    public static class AddedEntity {
        public SectorEntityToken entity;
        public EntityLocation location;
        public String entityType;

        public AddedEntity(SectorEntityToken entity, EntityLocation location, String entityType) {
            this.entity = entity;
            this.location = location;
            this.entityType = entityType;
        }
    }

    /** Orbits take this many days per unit of radius. */
    private static final float DAYS_PER_RADIUS = 1f / 20f;

    /**
     * The free places of the kinds weighted, none closer than minGap to an entity on the same focus; each kind's weight
     * is shared among its places, so the weights say how likely each kind is. Entities in exclude are not used as foci.
     */
    public static WeightedRandomPicker<EntityLocation> getLocations(Random random, StarSystemAPI system, Set<SectorEntityToken> exclude, float minGap,
                                                                    LinkedHashMap<LocationType, Float> weights) {
        if (random == null) random = Misc.random;
        WeightedRandomPicker<EntityLocation> picker = new WeightedRandomPicker<>(random);
        for (Map.Entry<LocationType, Float> e : weights.entrySet()) {
            List<EntityLocation> found = find(random, system, exclude, minGap, e.getKey());
            for (EntityLocation loc : found) picker.add(loc, e.getValue() / found.size());
        }
        return picker;
    }

    private static List<EntityLocation> find(Random random, StarSystemAPI system, Set<SectorEntityToken> exclude, float minGap, LocationType type) {
        List<EntityLocation> out = new ArrayList<>();
        List<SectorEntityToken> foci = new ArrayList<>();
        switch (type) {
            case STAR_ORBIT:
                foci.add(system.getStar() != null ? system.getStar() : system.getCenter());
                break;
            case PLANET_ORBIT:
            case GAS_GIANT_ORBIT:
                for (PlanetAPI p : system.getPlanets()) {
                    if (!p.isStar() && p.isGasGiant() == (type == LocationType.GAS_GIANT_ORBIT)) foci.add(p);
                }
                break;
            case JUMP_ORBIT:
                foci.addAll(system.getJumpPoints());
                break;
            case OUTER_SYSTEM:
                out.add(outerSystem(random, system, minGap));
                return out;
            default:
                return out;
        }
        for (SectorEntityToken focus : foci) {
            if (exclude != null && exclude.contains(focus)) continue;
            if (type == LocationType.STAR_ORBIT) {
                // Rings of orbit every minGap out to beyond the outermost entity, where nothing orbits within minGap.
                float step = Math.max(minGap, 100f);
                for (float r = focus.getRadius() + step * 2f; r <= outermost(system, focus) + step * 2f; r += step) {
                    if (isFree(system, focus, r, minGap)) out.add(orbit(random, focus, type, r));
                }
            } else {
                float r = focus.getRadius() + Math.max(minGap, 100f);
                if (isFree(system, focus, r, minGap)) out.add(orbit(random, focus, type, r));
            }
        }
        return out;
    }

    /** No entity circles the focus within minGap (plus its own radius) of the radius. */
    private static boolean isFree(StarSystemAPI system, SectorEntityToken focus, float radius, float minGap) {
        for (SectorEntityToken e : system.getAllEntities()) {
            if (e == focus || e.getOrbitFocus() != focus) continue;
            if (Math.abs(Misc.getDistance(e.getLocation(), focus.getLocation()) - radius) < minGap + e.getRadius()) return false;
        }
        return true;
    }

    /** The distance of the entity farthest from the focus. */
    private static float outermost(StarSystemAPI system, SectorEntityToken focus) {
        float max = focus.getRadius();
        for (SectorEntityToken e : system.getAllEntities()) max = Math.max(max, Misc.getDistance(e.getLocation(), focus.getLocation()) + e.getRadius());
        return max;
    }

    private static EntityLocation orbit(Random random, SectorEntityToken focus, LocationType type, float radius) {
        EntityLocation loc = new EntityLocation();
        loc.type = type;
        loc.orbit = new OrbitAPI(focus, random.nextFloat() * 360f, radius, radius * DAYS_PER_RADIUS);
        return loc;
    }

    /** A fixed point at a random angle beyond the outermost entity. */
    private static EntityLocation outerSystem(Random random, StarSystemAPI system, float gap) {
        SectorEntityToken center = system.getCenter();
        float r = outermost(system, center) + Math.max(gap, 100f);
        double a = Math.toRadians(random.nextFloat() * 360f);
        EntityLocation loc = new EntityLocation();
        loc.type = LocationType.OUTER_SYSTEM;
        loc.location = new Vector2f(center.getLocation().x + r * (float) Math.cos(a), center.getLocation().y + r * (float) Math.sin(a));
        return loc;
    }

    /** A place out of the way: in terrain or a remote orbit where there is one, else the outer system. */
    public static EntityLocation pickHiddenLocation(Random random, StarSystemAPI system, float gap, Set<SectorEntityToken> exclude) {
        if (random == null) random = Misc.random;
        LinkedHashMap<LocationType, Float> weights = new LinkedHashMap<>();
        for (LocationType t : LocationType.values()) weights.put(t, 10f);
        EntityLocation loc = getLocations(random, system, exclude, gap, weights).pick();
        return loc != null ? loc : outerSystem(random, system, gap);
    }

    /** A custom entity of the type at the place. */
    public static AddedEntity addEntity(Random random, LocationAPI location, EntityLocation loc, String type, String factionId) {
        SectorEntityToken entity = location.addCustomEntity(Misc.genUID(), null, type, factionId);
        place(entity, loc);
        return new AddedEntity(entity, loc, type);
    }

    private static void place(SectorEntityToken entity, EntityLocation loc) {
        if (loc.orbit != null) {
            loc.orbit.setEntity(entity);
            entity.setOrbit(loc.orbit);
        } else {
            entity.getLocation().set(loc.location);
        }
    }

    public static SectorEntityToken addSalvageEntity(LocationAPI location, String type, String factionId) {
        return addSalvageEntity(location, type, factionId, null);
    }

    /** A salvageable custom entity (wreck, cache, ...) whose plugin gets the params; the caller places it. */
    public static SectorEntityToken addSalvageEntity(LocationAPI location, String type, String factionId, Object pluginParams) {
        return location.addCustomEntity(Misc.genUID(), null, type, factionId, pluginParams);
    }

    /** The spin is only how the entity is drawn, so the stand-in keeps the orbit as it is. */
    public static void convertOrbitWithSpin(SectorEntityToken entity, float spin) {
    }
}
