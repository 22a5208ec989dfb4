package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

/**
 * Stand-in for the game's ChunkAccess: a 16-block-wide column of sections with its
 * MOTION_BLOCKING heights and its sky light sources.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final int minBuildHeight;
    protected final LevelChunkSection[] sections;
    protected final int[] motionBlocking = new int[256];
    protected final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources();

    protected ChunkAccess(ChunkPos chunkPos, int minBuildHeight, int height) {
        this.chunkPos = chunkPos;
        this.minBuildHeight = minBuildHeight;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        Arrays.fill(motionBlocking, minBuildHeight);
    }

    public ChunkPos getPos() { return chunkPos; }

    public int getMinBuildHeight() { return minBuildHeight; }

    public int getMaxBuildHeight() { return minBuildHeight + (sections.length << 4); }

    public int getSectionIndex(int y) { return (y >> 4) - (minBuildHeight >> 4); }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public ChunkSkyLightSources getSkyLightSources() { return skyLightSources; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < minBuildHeight || y >= getMaxBuildHeight()) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** One above the highest block of the column, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        // The type is ignored and every type reads the one table, unlike the game, which keeps a
        // separate heightmap per type.
        return motionBlocking[localX + (localZ << 4)];
    }

    /** Recomputes the column's height and lowest sky source from its blocks. */
    protected void updateColumn(int localX, int localZ) {
        int top = Integer.MIN_VALUE;
        int lowestSource = Integer.MIN_VALUE;
        for (int i = sections.length - 1; i >= 0 && lowestSource == Integer.MIN_VALUE; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int ly = 15; ly >= 0; ly--) {
                BlockState state = sections[i].getBlockState(localX, ly, localZ);
                int y = minBuildHeight + (i << 4) + ly;
                // Any non-air block raises the height here, unlike the game's MOTION_BLOCKING,
                // which counts only blocks that block motion or hold fluid.
                if (top == Integer.MIN_VALUE && !state.isAir()) top = y + 1;
                if (state.getBlock().getLightBlock() != 0) {
                    lowestSource = y + 1;
                    break;
                }
            }
        }
        motionBlocking[localX + (localZ << 4)] = Math.max(top, minBuildHeight);
        skyLightSources.set(localX, localZ, lowestSource);
    }
}
