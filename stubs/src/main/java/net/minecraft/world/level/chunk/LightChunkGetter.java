package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** Stand-in for the game's LightChunkGetter: what the light engine reads chunks and its level from. */
public interface LightChunkGetter {
    /** The loaded chunk, or null. */
    ChunkAccess getChunkForLighting(int chunkX, int chunkZ);

    BlockGetter getLevel();
}
