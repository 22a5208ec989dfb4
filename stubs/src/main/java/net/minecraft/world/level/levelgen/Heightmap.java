package net.minecraft.world.level.levelgen;

/** Stand-in for the game's Heightmap; the heights themselves are kept by the chunk. */
public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** One above the highest non-air block of the column. */
        MOTION_BLOCKING
    }
}
