// Stand-in for the game's star corona terrain: the corona entity around a star, with its size, wind, flares and CR loss.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

public class StarCoronaTerrainPlugin {
    /** The corona's params: the band around the star and its effects. */
    public static class CoronaParams {
        public float bandWidthInEngine;
        public float middleRadius;
        public SectorEntityToken relatedEntity;
        public float windBurnLevel;
        public float flareProbability;
        public float crLossMult;

        public CoronaParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity, float windBurnLevel, float flareProbability, float crLossMult) {
            this.bandWidthInEngine = bandWidthInEngine;
            this.middleRadius = middleRadius;
            this.relatedEntity = relatedEntity;
            this.windBurnLevel = windBurnLevel;
            this.flareProbability = flareProbability;
            this.crLossMult = crLossMult;
        }
    }

    private final SectorEntityToken entity;
    private final CoronaParams params;

    /** Host side: the plugin of the corona entity. */
    public StarCoronaTerrainPlugin(SectorEntityToken entity, CoronaParams params) {
        this.entity = entity;
        this.params = params;
    }

    public SectorEntityToken getEntity() {
        return entity;
    }

    public CoronaParams getParams() {
        return params;
    }
}
