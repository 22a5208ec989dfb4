package net.minecraft.core;

/**
 * Stand-in for the game's SectionPos: 16x16x16 sections, packed into a long
 * (x: 22 bits at the top, z: 22 bits, y: 20 bits at the bottom).
 */
public final class SectionPos {
    private SectionPos() {}

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static long blockToSection(long levelPos) {
        return asLong(BlockPos.getX(levelPos) >> 4, BlockPos.getY(levelPos) >> 4, BlockPos.getZ(levelPos) >> 4);
    }

    public static int blockToSectionCoord(int blockCoord) { return blockCoord >> 4; }
    public static int sectionToBlockCoord(int sectionCoord) { return sectionCoord << 4; }
    public static int sectionRelative(int blockCoord) { return blockCoord & 15; }
}
