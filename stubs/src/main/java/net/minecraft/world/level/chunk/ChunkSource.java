package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Stand-in for the game's ChunkSource (the server chunk cache): loads chunks on demand
 * (generate, light, then post ChunkEvent.Load) and unloads them (post ChunkEvent.Unload).
 */
public class ChunkSource implements LightChunkGetter {
    private final Level level;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LevelLightEngine lightEngine;

    public ChunkSource(Level level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(this);
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    @Override
    public BlockGetter getLevel() { return level; }

    @Override
    public LevelChunk getChunkForLighting(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** The chunk, loaded first when {@code load} is set; null when it is not loaded and may not be. */
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        if (chunk == null && load) {
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            chunk = new LevelChunk(level, pos);
            chunks.put(pos.toLong(), chunk);
            lightEngine.setLightEnabled(pos, true);
            lightEngine.propagateLightSources(pos);
            lightEngine.runLightUpdates();
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        }
        return chunk;
    }

    public void unload(int chunkX, int chunkZ) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        if (chunk != null) {
            lightEngine.setLightEnabled(chunk.getPos(), false);
            chunks.remove(chunk.getPos().toLong());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
        }
    }
}
