// Stand-in for the game's star corona terrain: the corona entity around a star and its params.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

public class StarCoronaTerrainPlugin {
    /** The corona's params: the star it surrounds. */
    public static class CoronaParams {
        public SectorEntityToken relatedEntity;
    }

    private SectorEntityToken entity;
    private CoronaParams params;

    public SectorEntityToken getEntity() {
        return entity;
    }

    public CoronaParams getParams() {
        return params;
    }
}
