// Stand-in for the game's debris field terrain: the params a debris field is made from.
package com.fs.starfarer.api.impl.campaign.terrain;

public class DebrisFieldTerrainPlugin {
    public enum DebrisFieldSource {
        GEN
    }

    public static class DebrisFieldParams {
        public float radius, density, lastsDays, glowsDays;
        public DebrisFieldSource source;

        public DebrisFieldParams(float radius, float density, float lastsDays, float glowsDays) {
            this.radius = radius;
            this.density = density;
            this.lastsDays = lastsDays;
            this.glowsDays = glowsDays;
        }
    }
}
