// Stand-in for the game's star system: a location with a name, a place in hyperspace, a centre, up to three stars, planets, jump points and a record of the player's last visit.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;

import org.lwjgl.util.vector.Vector2f;

import java.util.List;

public class StarSystemAPI extends LocationAPI {
    /** How far beyond the outermost planet the fringe jump point orbits. */
    public static final float FRINGE_GAP = 1000f;
    private String name;
    private final Vector2f location = new Vector2f();
    private final SectorEntityToken center = new SectorEntityToken("center", "center");
    private PlanetAPI star, secondary, tertiary;
    private SectorEntityToken hyperspaceAnchor;
    private long lastPlayerVisitTimestamp;

    /** Host side: see SectorAPI.createStarSystem. */
    public StarSystemAPI(String name) {
        this.name = name;
        addEntity(center);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name without its kind. */
    public String getBaseName() {
        return name;
    }

    @Override
    public String getNameWithLowercaseType() {
        return name + " star system";
    }

    /** Where the system sits in hyperspace. */
    public Vector2f getLocation() {
        return location;
    }

    public SectorEntityToken getCenter() {
        return center;
    }

    public PlanetAPI getStar() {
        return star;
    }

    public void setStar(PlanetAPI star) {
        this.star = star;
    }

    public PlanetAPI getSecondary() {
        return secondary;
    }

    public void setSecondary(PlanetAPI secondary) {
        this.secondary = secondary;
    }

    public PlanetAPI getTertiary() {
        return tertiary;
    }

    public void setTertiary(PlanetAPI tertiary) {
        this.tertiary = tertiary;
    }

    public void setType(StarSystemGenerator.StarSystemType type) {
    }

    public void setProcgen(boolean procgen) {
    }

    public void setBackgroundTextureFilename(String file) {
    }

    /** The system's star, at its centre. */
    public PlanetAPI initStar(String id, String type, float radius, float coronaSize) {
        star = new PlanetAPI(id, id, type);
        star.setRadius(radius);
        addEntity(star);
        star.getLocation().set(center.getLocation());
        return star;
    }

    /** As initStar; the star's solar wind, flares and CR loss are not modelled. */
    public PlanetAPI initStar(String id, String type, float radius, float coronaSize, float windBurnLevel, float flareProbability, float crLossMult) {
        return initStar(id, type, radius, coronaSize);
    }

    /** The system has no star at its centre, only the centre point. */
    public void initNonStarCenter() {
        star = null;
    }

    /** A planet circling the focus. */
    public PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays) {
        PlanetAPI planet = new PlanetAPI(id, name, type);
        planet.setRadius(radius);
        addEntity(planet);
        planet.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        return planet;
    }

    /** The planets and stars here. */
    public List<PlanetAPI> getPlanets() {
        return getEntities(PlanetAPI.class);
    }

    /** True if one of its stars is a neutron star (a pulsar). */
    public boolean hasBlackHole() {
        for (PlanetAPI p : getPlanets()) if ("black_hole".equals(p.getTypeId())) return true;
        return false;
    }

    public void setEnteredByPlayer(boolean entered) {
    }

    public boolean hasPulsar() {
        for (PlanetAPI p : getPlanets()) if ("star_neutron".equals(p.getTypeId())) return true;
        return false;
    }

    /** Puts every entity with an orbit at its place on it. */
    public void updateAllOrbits() {
        for (SectorEntityToken e : getAllEntities()) if (e.getOrbit() != null) e.getOrbit().updateLocation();
    }

    /** The system's entity in hyperspace, at its place there (made on first use). */
    public SectorEntityToken getHyperspaceAnchor() {
        if (hyperspaceAnchor == null) {
            hyperspaceAnchor = new SectorEntityToken(name + "_anchor", name);
            Global.getSector().getHyperspace().addEntity(hyperspaceAnchor);
        }
        hyperspaceAnchor.getLocation().set(location);
        return hyperspaceAnchor;
    }

    /**
     * Jump points to hyperspace: one orbiting each gas giant if asked, and one orbiting the centre
     * FRINGE_GAP beyond the outermost orbit if asked; each leads to the hyperspace anchor, which is
     * always made when needed (so the last flag changes nothing).
     */
    public void autogenerateHyperspaceJumpPoints(boolean gasGiants, boolean fringe, boolean generateAnchorIfNeeded) {
        SectorEntityToken anchor = getHyperspaceAnchor();
        int n = 0;
        if (gasGiants) {
            for (PlanetAPI p : getPlanets()) {
                if (!p.isGasGiant()) continue;
                JumpPointAPI jp = new JumpPointAPI(getBaseName() + "_jump_" + (++n), p.getName());
                jp.setRelatedPlanet(p);
                jp.addDestination(anchor);
                addEntity(jp);
                jp.setCircularOrbit(p, 0f, p.getRadius() + 200f, 60f);
            }
        }
        if (fringe) {
            float outer = 0f;
            for (SectorEntityToken e : getAllEntities()) {
                if (e.getOrbitFocus() == center || e.getOrbitFocus() == star) outer = Math.max(outer, e.getCircularOrbitRadius());
            }
            JumpPointAPI jp = new JumpPointAPI(getBaseName() + "_jump_" + (++n), getBaseName());
            jp.addDestination(anchor);
            addEntity(jp);
            jp.setCircularOrbit(center, 0f, outer + FRINGE_GAP, (outer + FRINGE_GAP) / 20f);
        }
    }

    /** When the player's fleet was last here (0: never). */
    public long getLastPlayerVisitTimestamp() {
        return lastPlayerVisitTimestamp;
    }

    /** Host side: also notes the player's visit. */
    @Override
    void advance(float amount) {
        if (Global.getSector().getPlayerFleet().getContainingLocation() == this) {
            lastPlayerVisitTimestamp = Global.getSector().getClock().getTimestamp();
        }
        super.advance(amount);
    }
}
