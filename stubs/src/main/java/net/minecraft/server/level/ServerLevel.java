package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Stand-in for the game's ServerLevel: the flat overworld, with the chunks around spawn loaded from the start. */
public class ServerLevel extends Level {
    private static final int SPAWN_CHUNK_RADIUS = 5;

    public ServerLevel() {
        super(OVERWORLD, new DimensionType(true));
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++)
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++)
                getChunk(x, z);
    }

    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    /** Forcing loads the chunk; releasing it unloads it. */
    public void setChunkForced(int chunkX, int chunkZ, boolean forced) {
        if (forced) getChunk(chunkX, chunkZ);
        else getChunkSource().unload(chunkX, chunkZ);
    }

    /** Posts LevelTickEvent.Post, then runs the light work queued during the tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
        getChunkSource().getLightEngine().runLightUpdates();
    }
}
