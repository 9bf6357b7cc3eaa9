// Stand-in for the game's star system: a location with a name, a centre and a star.
package com.fs.starfarer.api.campaign;

public class StarSystemAPI extends LocationAPI {
    private final String name;
    private final SectorEntityToken center = new SectorEntityToken("center", "center");
    private PlanetAPI star;

    /** Host side: see SectorAPI.createStarSystem. */
    public StarSystemAPI(String name) {
        this.name = name;
        addEntity(center);
    }

    public String getName() {
        return name;
    }

    public SectorEntityToken getCenter() {
        return center;
    }

    public PlanetAPI getStar() {
        return star;
    }

    /** The system's star, at its centre. */
    public PlanetAPI initStar(String id, String type, float radius, float coronaSize) {
        star = new PlanetAPI(id, id);
        addEntity(star);
        return star;
    }

    /** A planet circling the focus. */
    public PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays) {
        PlanetAPI planet = new PlanetAPI(id, name);
        addEntity(planet);
        planet.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        return planet;
    }
}
