package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/** Stand-in for the game's Level: a dimension's chunks, blocks and light, build height -64..319, always noon. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("minecraft:the_nether");
    public static final ResourceKey<Level> END = ResourceKey.create("minecraft:the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ChunkSource chunkSource;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.chunkSource = new ChunkSource(this);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public ChunkSource getChunkSource() { return chunkSource; }

    public int getMinBuildHeight() { return -64; }

    /** One above the highest block that can be placed. */
    public int getMaxBuildHeight() { return 320; }

    /** The chunk, loaded first if needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ, true); }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(chunkX, chunkZ, load);
    }

    public boolean hasChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ, false) != null; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** True when the block changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false) != null;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    /** The stored light level; no block emits light here, and above the world is open sky. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        if (pos.getY() >= getMaxBuildHeight()) return 15;
        return chunkSource.getLightEngine().getSkyLight(pos);
    }

    /** True at or above the column's lowest sky source. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getChunk(pos.getX() >> 4, pos.getZ() >> 4).getSkyLightSources()
                .getLowestSourceY(pos.getX() & 15, pos.getZ() & 15);
    }

    /** 0: it is always noon here. */
    public int getSkyDarken() { return 0; }
}
