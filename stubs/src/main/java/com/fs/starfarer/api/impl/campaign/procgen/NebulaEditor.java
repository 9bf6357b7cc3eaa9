// Stand-in for the game's NebulaEditor: edits the tiles of a nebula terrain (hyperspace).
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

public class NebulaEditor {
    private final HyperspaceTerrainPlugin plugin;

    public NebulaEditor(HyperspaceTerrainPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears every tile whose centre is between the radii from (x, y) and between the angles (degrees, counter-clockwise
     * from start to end). The noise threshold roughens the edge in the game; here the edge is clean.
     */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle, float noiseThresholdMult) {
        int[][] tiles = plugin.getTiles();
        float size = plugin.getTileSize();
        float span = endAngle - startAngle;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                float dx = (i - tiles.length / 2f + 0.5f) * size - x;
                float dy = (j - tiles[i].length / 2f + 0.5f) * size - y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist < innerRadius || dist > outerRadius) continue;
                float angle = Misc.normalizeAngle((float) Math.toDegrees(Math.atan2(dy, dx)) - startAngle);
                if (span >= 360f || angle <= span) tiles[i][j] = 0;
            }
        }
    }
}
