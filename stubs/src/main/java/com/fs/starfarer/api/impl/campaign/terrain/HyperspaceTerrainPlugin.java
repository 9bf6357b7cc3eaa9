// Stand-in for the game's hyperspace terrain: a grid of nebula tiles, centred on the origin of hyperspace; a tile is 1 where there is nebula and 0 where it is cleared.
package com.fs.starfarer.api.impl.campaign.terrain;

public class HyperspaceTerrainPlugin {
    private final int[][] tiles;
    private final float tileSize;

    /** Host side: a grid of width by height tiles, all nebula. */
    public HyperspaceTerrainPlugin(int width, int height, float tileSize) {
        tiles = new int[width][height];
        for (int[] column : tiles) java.util.Arrays.fill(column, 1);
        this.tileSize = tileSize;
    }

    /** Indexed [x][y]. */
    public int[][] getTiles() {
        return tiles;
    }

    public float getTileSize() {
        return tileSize;
    }
}
