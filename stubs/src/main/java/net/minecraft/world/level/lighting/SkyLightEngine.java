package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Stand-in for the game's SkyLightEngine: a cell at or above its column's lowest sky source is a source at 15. */
public final class SkyLightEngine extends LightEngine<byte[], LayerLightSectionStorage<byte[]>> {

    public SkyLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new LayerLightSectionStorage<>());
    }

    @Override
    protected void checkNode(long pos) {
        if (!storage.storingLightForSection(SectionPos.blockToSection(pos))) return;
        boolean source = isSource(pos);
        int old = storage.getStoredLevel(pos);
        if (source) {
            storage.setStoredLevel(pos, 15);
            enqueueIncrease(pos, LightEngine.QueueEntry.increaseAllDirections(15));
        } else {
            // Dark until the decrease has let the neighbours light it again.
            storage.setStoredLevel(pos, 0);
            enqueueDecrease(pos, LightEngine.QueueEntry.decreaseAllDirections(old));
        }
    }

    /** Sets a chunk's sources to 15 and queues them to light the cells beside and below them. */
    void propagateLightSources(ChunkPos chunkPos) {
        ChunkAccess chunk = chunkSource.getChunkForLighting(chunkPos.x, chunkPos.z);
        int top = chunk.getMaxBuildHeight() - 1;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = chunkPos.getMinBlockX() + lx;
                int z = chunkPos.getMinBlockZ() + lz;
                int lowest = Math.max(chunk.getSkyLightSources().getLowestSourceY(lx, lz), chunk.getMinBuildHeight());
                // A neighbour column whose sources start higher is lit sideways from this one.
                int sideTop = lowest;
                for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
                    ChunkAccess other = chunkSource.getChunkForLighting((x + d.getStepX()) >> 4, (z + d.getStepZ()) >> 4);
                    if (other != null) {
                        sideTop = Math.max(sideTop, other.getSkyLightSources().getLowestSourceY((x + d.getStepX()) & 15, (z + d.getStepZ()) & 15));
                    }
                }
                for (int y = top; y >= lowest; y--) {
                    long pos = BlockPos.asLong(x, y, z);
                    storage.setStoredLevel(pos, 15);
                    if (y <= sideTop) enqueueIncrease(pos, LightEngine.QueueEntry.increaseSkipOneDirection(15, false, Direction.UP));
                }
            }
        }
    }

    boolean isSource(long pos) {
        ChunkAccess chunk = chunkSource.getChunkForLighting(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);
        return chunk != null && BlockPos.getY(pos)
                >= chunk.getSkyLightSources().getLowestSourceY(BlockPos.getX(pos) & 15, BlockPos.getZ(pos) & 15);
    }

    int getLightValue(long pos) {
        return storage.getStoredLevel(pos);
    }
}
