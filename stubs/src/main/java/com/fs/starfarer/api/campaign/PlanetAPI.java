// Stand-in for the game's planet: a sector entity that is a planet or a star.
package com.fs.starfarer.api.campaign;

public class PlanetAPI extends SectorEntityToken {
    /** Host side: see StarSystemAPI.initStar and addPlanet. */
    public PlanetAPI(String id, String name) {
        super(id, name);
    }
}
