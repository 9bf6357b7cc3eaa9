// Stand-in for the game's jump point: a sector entity that leads to other locations, optionally tied to a planet.
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

public class JumpPointAPI extends SectorEntityToken {
    private final List<SectorEntityToken> destinations = new ArrayList<>();
    private SectorEntityToken relatedPlanet;

    /** See FactoryAPI.createJumpPoint. */
    public JumpPointAPI(String id, String name) {
        super(id, name);
    }

    public void setRelatedPlanet(SectorEntityToken planet) {
        relatedPlanet = planet;
    }

    /** How it looks: nothing is drawn here. */
    public void setStandardWormholeToHyperspaceVisual() {
    }

    public void addDestination(SectorEntityToken destination) {
        destinations.add(destination);
    }
}
