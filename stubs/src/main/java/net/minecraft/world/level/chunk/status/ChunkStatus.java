package net.minecraft.world.level.chunk.status;

/** Stand-in for the game's ChunkStatus: the chunks of this host are either missing or FULL. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
