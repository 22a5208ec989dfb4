package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Stand-in for the game's LevelLightEngine: the sky light of a level (no block emits light here).
 * Checks are queued and run by runLightUpdates at the end of each level tick.
 */
public class LevelLightEngine {
    private final LightChunkGetter chunkSource;
    private final SkyLightEngine skyEngine;
    private final LongLinkedOpenHashSet blocksToCheck = new LongLinkedOpenHashSet();

    public LevelLightEngine(LightChunkGetter chunkSource) {
        this.chunkSource = chunkSource;
        this.skyEngine = new SkyLightEngine(chunkSource);
    }

    public void checkBlock(BlockPos pos) {
        blocksToCheck.add(pos.asLong());
    }

    /** Checks every queued block, then propagates; returns the number of queue entries run. */
    public int runLightUpdates() {
        for (LongIterator it = blocksToCheck.iterator(); it.hasNext(); ) {
            skyEngine.checkNode(it.nextLong());
        }
        blocksToCheck.clear();
        return skyEngine.runLightUpdates();
    }

    /** Gives a loaded chunk's sections light storage, or drops it. */
    public void setLightEnabled(ChunkPos pos, boolean enabled) {
        ChunkAccess chunk = chunkSource.getChunkForLighting(pos.x, pos.z);
        int minSection = chunk.getMinBuildHeight() >> 4;
        skyEngine.storage.setColumnEnabled(pos.x, pos.z, minSection, (chunk.getMaxBuildHeight() >> 4) - 1, enabled);
    }

    public void propagateLightSources(ChunkPos pos) {
        skyEngine.propagateLightSources(pos);
    }

    public int getSkyLight(BlockPos pos) {
        return skyEngine.getLightValue(pos.asLong());
    }
}
