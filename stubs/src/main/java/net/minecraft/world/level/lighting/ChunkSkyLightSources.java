package net.minecraft.world.level.lighting;

import java.util.Arrays;

/**
 * Stand-in for the game's ChunkSkyLightSources: per column, one above the highest block that
 * takes light away; Integer.MIN_VALUE when the column has none (open to the bottom).
 */
public class ChunkSkyLightSources {
    private final int[] lowestSourceY = new int[256];

    public ChunkSkyLightSources() {
        Arrays.fill(lowestSourceY, Integer.MIN_VALUE);
    }

    public int getLowestSourceY(int localX, int localZ) {
        return lowestSourceY[localX + (localZ << 4)];
    }

    public void set(int localX, int localZ, int y) {
        lowestSourceY[localX + (localZ << 4)] = y;
    }
}
