// Stand-in for the game's jump point: a sector entity; where it leads and its planet are kept nowhere (nothing travels through it).
package com.fs.starfarer.api.campaign;

public class JumpPointAPI extends SectorEntityToken {
    /** See FactoryAPI.createJumpPoint. */
    public JumpPointAPI(String id, String name) {
        super(id, name);
    }

    public void setRelatedPlanet(SectorEntityToken planet) {
    }

    /** How it looks: nothing is drawn here. */
    public void setStandardWormholeToHyperspaceVisual() {
    }

    public void addDestination(SectorEntityToken destination) {
    }
}
