// Stand-in for the game's ArmorGridAPI: a ship's armour as a grid of cells laid over its collision circle; damage lowers every cell evenly, repairs raise single cells.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class ArmorGridAPI {
    /** Side of one cell, in px. */
    public static final float CELL_SIZE = 15f;
    private final ShipAPI ship;
    private final float armorRating, maxArmorInCell;
    private final float[][] grid;

    /** Host side: full armour in every cell; a cell holds a fifteenth of the rating. */
    ArmorGridAPI(ShipAPI ship, float armorRating) {
        this.ship = ship;
        this.armorRating = armorRating;
        maxArmorInCell = armorRating / 15f;
        int n = Math.max(1, (int) Math.ceil(ship.getCollisionRadius() * 2f / CELL_SIZE));
        grid = new float[n][n];
        for (float[] column : grid) java.util.Arrays.fill(column, maxArmorInCell);
    }

    /** The cells, [x][y]; writing into it changes the armour. */
    public float[][] getGrid() {
        return grid;
    }

    public float getArmorValue(int x, int y) {
        return grid[x][y];
    }

    public void setArmorValue(int x, int y, float value) {
        grid[x][y] = Math.max(0f, value);
    }

    public float getMaxArmorInCell() {
        return maxArmorInCell;
    }

    /** Where the centre of a cell is now, in battle coordinates. */
    public Vector2f getLocation(int x, int y) {
        float half = (grid.length - 1) * 0.5f;
        return ship.toWorld(new Vector2f((x - half) * CELL_SIZE, (y - half) * CELL_SIZE));
    }

    /** The cell {x, y} under a point in battle coordinates, or null off the grid. */
    public int[] getCellAtLocation(Vector2f point) {
        Vector2f local = Vector2f.sub(point, ship.getLocation(), null);
        double a = Math.toRadians(-ship.getFacing());
        float lx = (float) (local.x * Math.cos(a) - local.y * Math.sin(a)), ly = (float) (local.x * Math.sin(a) + local.y * Math.cos(a));
        float half = (grid.length - 1) * 0.5f;
        int x = Math.round(lx / CELL_SIZE + half), y = Math.round(ly / CELL_SIZE + half);
        if (x < 0 || y < 0 || x >= grid.length || y >= grid.length) return null;
        return new int[]{x, y};
    }

    /** Host side: the armour left, as a share of the rating: the mean cell against a full one, times the rating. */
    float getArmor() {
        if (maxArmorInCell <= 0f) return 0f;
        float sum = 0f;
        for (float[] column : grid) for (float v : column) sum += v;
        return armorRating * sum / (grid.length * grid.length * maxArmorInCell);
    }

    /** Host side: takes armour off every cell evenly, as a share of the rating; returns what was taken. */
    float damage(float amount) {
        float have = getArmor();
        if (have <= 0f || amount <= 0f) return 0f;
        float taken = Math.min(have, amount);
        float keep = (have - taken) / have;
        for (float[] column : grid) for (int j = 0; j < column.length; j++) column[j] *= keep;
        return taken;
    }
}
