package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * Stand-in for the game's LightEngine: breadth-first light propagation over the stored levels.
 * Light entering a cell drops by max(1, the cell's light block). A decrease clears the cells that
 * may have been lit through a darkened cell and lets the cells lit from elsewhere fill them again.
 */
public abstract class LightEngine<M, S extends LayerLightSectionStorage<M>> {
    private static final Direction[] DIRECTIONS = Direction.values();

    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongArrayFIFOQueue decreaseQueue = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue increaseQueue = new LongArrayFIFOQueue();
    private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    /** Re-derives one cell's level from its source status and queues the change. */
    protected abstract void checkNode(long pos);

    protected void enqueueDecrease(long pos, long entry) {
        decreaseQueue.enqueue(pos);
        decreaseQueue.enqueue(entry);
    }

    protected void enqueueIncrease(long pos, long entry) {
        increaseQueue.enqueue(pos);
        increaseQueue.enqueue(entry);
    }

    /** Runs every queued decrease, then every queued increase; returns the number of entries run. */
    public int runLightUpdates() {
        int count = 0;
        while (!decreaseQueue.isEmpty()) {
            propagateDecrease(decreaseQueue.dequeueLong(), decreaseQueue.dequeueLong());
            count++;
        }
        while (!increaseQueue.isEmpty()) {
            propagateIncrease(increaseQueue.dequeueLong(), increaseQueue.dequeueLong());
            count++;
        }
        return count;
    }

    private void propagateDecrease(long pos, long entry) {
        int from = QueueEntry.getFromLevel(entry);
        for (Direction d : DIRECTIONS) {
            if (!QueueEntry.isToward(entry, d)) continue;
            long next = BlockPos.offset(pos, d);
            if (!storage.storingLightForSection(SectionPos.blockToSection(next))) continue;
            int level = storage.getStoredLevel(next);
            if (level == 0) continue;
            if (level < from) {
                // Possibly lit through pos: cleared, and the decrease goes on from it.
                storage.setStoredLevel(next, 0);
                enqueueDecrease(next, QueueEntry.decreaseSkipOneDirection(level, d.getOpposite()));
            } else {
                // Lit from elsewhere (or a source): it fills the cleared cells again.
                enqueueIncrease(next, QueueEntry.increaseAllDirections(level));
            }
        }
    }

    private void propagateIncrease(long pos, long entry) {
        int from = QueueEntry.getFromLevel(entry);
        if (storage.getStoredLevel(pos) != from) return; // changed since it was queued
        for (Direction d : DIRECTIONS) {
            if (!QueueEntry.isToward(entry, d)) continue;
            long next = BlockPos.offset(pos, d);
            if (!storage.storingLightForSection(SectionPos.blockToSection(next))) continue;
            int level = from - Math.max(1, getLightBlock(next));
            if (level > storage.getStoredLevel(next)) {
                storage.setStoredLevel(next, level);
                enqueueIncrease(next, QueueEntry.increaseSkipOneDirection(level, false, d.getOpposite()));
            }
        }
    }

    private int getLightBlock(long pos) {
        ChunkAccess chunk = chunkSource.getChunkForLighting(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);
        if (chunk == null) return 15;
        cell.set(BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));
        return chunk.getBlockState(cell).getLightBlock(chunk, cell);
    }

    /** Queue entries: the level in the low 4 bits, then one bit per direction to spread toward. */
    public static final class QueueEntry {
        private static final long ALL_DIRECTIONS = 0x3FL << 4;

        private QueueEntry() {}

        public static long decreaseAllDirections(int level) { return level | ALL_DIRECTIONS; }

        public static long decreaseSkipOneDirection(int level, Direction skip) { return level | without(skip); }

        public static long increaseAllDirections(int level) { return level | ALL_DIRECTIONS; }

        /** fromEmptyShape: kept for callers; blocks here have no partial shapes. */
        public static long increaseSkipOneDirection(int level, boolean fromEmptyShape, Direction skip) {
            return level | without(skip);
        }

        static int getFromLevel(long entry) { return (int) (entry & 15); }

        static boolean isToward(long entry, Direction d) { return (entry & 1L << (4 + d.ordinal())) != 0; }

        private static long without(Direction skip) { return ALL_DIRECTIONS & ~(1L << (4 + skip.ordinal())); }
    }
}
