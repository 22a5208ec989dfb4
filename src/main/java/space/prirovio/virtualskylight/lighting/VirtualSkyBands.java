package space.prirovio.virtualskylight.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

/**
 * Per-level store of per-column virtual sky bands.
 *
 * Each column of a chunk may carry a band [bottom, top] of positions that are treated as sky light
 * sources, together with a support pair (ref, hop). Chunks without any band are not stored.
 *
 * The class also records recently deactivated column ranges, so the sky light engine can clear
 * light that a removed band left behind.
 */
public final class VirtualSkyBands {

    /** Sentinel meaning "none". */
    public static final short NONE = Short.MIN_VALUE; // -32768

    /** Hop value of a forced band, and of a column without a band. */
    public static final short HOP_FORCED = -1;

    /** Column bands of one chunk, indexed by {@code localX + localZ * 16}. */
    public static final class ChunkBands {
        /**
         * Y values are stored as shorts. NONE in top marks an empty column, and set() always
         * writes all four arrays of a column together.
         */
        final short[] bottom = new short[256];
        final short[] top = new short[256];
        final short[] ref = new short[256];
        final short[] hop = new short[256];

        /** A table with every column empty. */
        public ChunkBands() {
            Arrays.fill(bottom, NONE);
            Arrays.fill(top, NONE);
            Arrays.fill(ref, NONE);
            Arrays.fill(hop, HOP_FORCED);
        }

        /**
         * Used for copy-on-write. A table already in a store is never changed in place, because
         * readers take it from the map without holding its lock.
         */
        ChunkBands copy() {
            ChunkBands c = new ChunkBands();
            System.arraycopy(bottom, 0, c.bottom, 0, 256);
            System.arraycopy(top, 0, c.top, 0, 256);
            System.arraycopy(ref, 0, c.ref, 0, 256);
            System.arraycopy(hop, 0, c.hop, 0, 256);
            return c;
        }

        /** True when no column carries a band; support is only kept together with a band. */
        boolean isEmpty() {
            // Only top is checked, since set() clears bottom, ref and hop whenever it clears top.
            for (short t : top) if (t != NONE) return false;
            return true;
        }

        /** Sets one column's band and support. A NONE top or a bottom above the top clears the column. */
        public void set(int localX, int localZ, int bottomY, int topY, int refY, int hopCount) {
            // Example: localX 3, localZ 2 gives 3 + 32 = 35.
            int i = localX + (localZ << 4);
            // A cleared column gets the same values as a new table, so it reads the same as one
            // that never had a band.
            if (topY == NONE || bottomY > topY) { bottom[i] = NONE; top[i] = NONE; ref[i] = NONE; hop[i] = HOP_FORCED; }
            else { bottom[i] = (short) bottomY; top[i] = (short) topY; ref[i] = (short) refY; hop[i] = (short) hopCount; }
        }

        public int bottom(int localX, int localZ) { return bottom[localX + (localZ << 4)]; }
        public int top(int localX, int localZ) { return top[localX + (localZ << 4)]; }
        /** Support reference Y of a column. */
        public int ref(int localX, int localZ) { return ref[localX + (localZ << 4)]; }
        /** Support hop count of a column. */
        public int hop(int localX, int localZ) { return hop[localX + (localZ << 4)]; }
    }

    /** Bands per level, so chunks with the same coordinates in different dimensions stay apart. */
    private static final Map<BlockGetter, Long2ObjectMap<ChunkBands>> STORES = new ConcurrentHashMap<>();

    private VirtualSkyBands() {}

    private static Long2ObjectMap<ChunkBands> store(BlockGetter level) {
        // Writers also lock on this synchronized wrapper, so setBand's get-copy-put cannot lose
        // another writer's update.
        return STORES.computeIfAbsent(level, l -> Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>()));
    }

    /** True if the position lies within its column's band. */
    public static boolean isVirtualSource(BlockGetter level, int x, int y, int z) {
        // Uses get() rather than store(), so a lookup never creates a store for a level.
        Long2ObjectMap<ChunkBands> map = STORES.get(level);
        if (map == null || map.isEmpty()) return false;
        ChunkBands b = map.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (b == null) return false;
        // The mask also works for negative coordinates. Example: x = -1 falls in chunk -1 at local
        // 15.
        int i = (x & 15) + ((z & 15) << 4);
        short t = b.top[i];
        // The band is inclusive at both ends.
        return t != NONE && y <= t && y >= b.bottom[i];
    }

    /** @return the chunk's band table in {@code level}, or null if none is stored. */
    public static ChunkBands get(BlockGetter level, long chunkPos) {
        Long2ObjectMap<ChunkBands> map = STORES.get(level);
        return map == null ? null : map.get(chunkPos);
    }

    /** @return packed {@code bottom | top << 32} for column (worldX, worldZ), or Long.MIN_VALUE if no band is stored. */
    public static long getBand(BlockGetter level, int worldX, int worldZ) {
        ChunkBands b = get(level, ChunkPos.asLong(worldX >> 4, worldZ >> 4));
        if (b == null) return Long.MIN_VALUE;
        int i = (worldX & 15) + ((worldZ & 15) << 4);
        short t = b.top[i];
        if (t == NONE) return Long.MIN_VALUE;
        // Bottom is masked so a negative value does not sign-extend into the top half. Example:
        // bottom -64, top 80 gives 0x00000050_FFFFFFC0. A stored top always fits a short, so a
        // real band can never equal Long.MIN_VALUE.
        return ((long) t << 32) | (b.bottom[i] & 0xFFFFFFFFL);
    }

    /** @return packed {@code hop | ref << 32} for column (worldX, worldZ), or Long.MIN_VALUE if no band is stored. */
    public static long getSupport(BlockGetter level, int worldX, int worldZ) {
        ChunkBands b = get(level, ChunkPos.asLong(worldX >> 4, worldZ >> 4));
        if (b == null) return Long.MIN_VALUE;
        int i = (worldX & 15) + ((worldZ & 15) << 4);
        if (b.top[i] == NONE) return Long.MIN_VALUE;
        // Packed the same way, with hop in the low half and ref in the high half.
        return ((long) b.ref[i] << 32) | (b.hop[i] & 0xFFFFFFFFL);
    }

    /** Sets one column's band, using the bottom as reference and a hop of HOP_FORCED. */
    public static void setBand(BlockGetter level, int worldX, int worldZ, int bottomY, int topY) {
        setBand(level, worldX, worldZ, bottomY, topY, bottomY, HOP_FORCED);
    }

    /**
     * Sets one column's band and support, copy-on-write on the chunk's ChunkBands so readers never
     * see a half-updated table. A chunk left without bands is removed from the store.
     */
    public static void setBand(BlockGetter level, int worldX, int worldZ, int bottomY, int topY,
                               int refY, int hopCount) {
        Long2ObjectMap<ChunkBands> map = store(level);
        long key = ChunkPos.asLong(worldX >> 4, worldZ >> 4);
        synchronized (map) {
            ChunkBands cur = map.get(key);
            // Never modify cur. Readers may still hold it.
            ChunkBands next = cur == null ? new ChunkBands() : cur.copy();
            next.set(worldX & 15, worldZ & 15, bottomY, topY, refY, hopCount);
            // Removing chunks that become empty keeps every stored table non-empty.
            if (next.isEmpty()) map.remove(key);
            else map.put(key, next);
        }
    }

    /** Publishes a whole chunk's bands; a null or empty table removes the chunk. */
    public static void setChunkBands(BlockGetter level, long chunkPos, ChunkBands bands) {
        Long2ObjectMap<ChunkBands> map = store(level);
        synchronized (map) {
            // The table is stored as given, not copied. Changing it afterwards would be visible to
            // readers, unlike setBand's copy-on-write.
            if (bands == null || bands.isEmpty()) map.remove(chunkPos);
            else map.put(chunkPos, bands);
        }
    }

    /** Drops a chunk's bands. */
    public static void removeChunk(BlockGetter level, long chunkPos) {
        Long2ObjectMap<ChunkBands> map = STORES.get(level);
        // Removing a chunk never creates a store.
        if (map != null) synchronized (map) { map.remove(chunkPos); }
        // ...and any pending deactivation marks for it.
        Long2ObjectMap<long[]> pend = PENDING.get(level);
        if (pend != null) synchronized (pend) { pend.remove(chunkPos); }
    }

    /** Drops all data of one level. */
    public static void clear(BlockGetter level) { STORES.remove(level); PENDING.remove(level); }

    /** Drops all data of every level. */
    public static void clearAll() { STORES.clear(); PENDING.clear(); }

    /**
     * Recently deactivated column ranges per level: one packed {@code bottom | top << 32} slot per
     * column of each chunk, {@link Long#MIN_VALUE} where nothing is pending.
     */
    private static final Map<BlockGetter, Long2ObjectMap<long[]>> PENDING = new ConcurrentHashMap<>();

    private static Long2ObjectMap<long[]> pendingStore(BlockGetter level) {
        return PENDING.computeIfAbsent(level, l -> Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>()));
    }

    /**
     * Records the previous band {@code [oldBottomY, oldTopY]} of column (worldX, worldZ) as
     * deactivated, replacing any range already pending for that column.
     */
    public static void markDeactivated(BlockGetter level, int worldX, int worldZ, int oldBottomY, int oldTopY) {
        // A NONE top means the column had no band, so there is nothing to clear.
        if (oldTopY == NONE) return;
        Long2ObjectMap<long[]> map = pendingStore(level);
        long key = ChunkPos.asLong(worldX >> 4, worldZ >> 4);
        int i = (worldX & 15) + ((worldZ & 15) << 4);
        synchronized (map) {
            long[] marks = map.get(key);
            // The marks array is created on first use. Consuming marks never removes it; only
            // removeChunk and clear do.
            if (marks == null) { marks = new long[256]; Arrays.fill(marks, Long.MIN_VALUE); map.put(key, marks); }
            // This overwrites any range already pending for the column rather than merging with
            // it.
            marks[i] = ((long) oldTopY << 32) | (oldBottomY & 0xFFFFFFFFL);
        }
    }

    /**
     * Takes the pending deactivated range of column (worldX, worldZ), packed
     * {@code bottom | top << 32}. Returns {@link Long#MIN_VALUE} when none is pending or when the
     * column's current band still covers the whole range; in that case the mark is kept.
     */
    public static long consumeDeactivated(BlockGetter level, int worldX, int worldZ) {
        Long2ObjectMap<long[]> map = PENDING.get(level);
        // This check runs without the lock. A missing or empty store means nothing is pending.
        if (map == null || map.isEmpty()) return Long.MIN_VALUE;
        long key = ChunkPos.asLong(worldX >> 4, worldZ >> 4);
        int i = (worldX & 15) + ((worldZ & 15) << 4);
        synchronized (map) {
            long[] marks = map.get(key);
            if (marks == null) return Long.MIN_VALUE;
            long r = marks[i];
            if (r == Long.MIN_VALUE) return Long.MIN_VALUE;
            // getBand locks the band store while this pending lock is held. Code that takes both
            // locks must take them in this order.
            long cur = getBand(level, worldX, worldZ);
            // The column's current band still spans the whole marked range.
            if (cur != Long.MIN_VALUE
                    && (int) cur <= (int) r
                    && (int) (cur >> 32) >= (int) (r >> 32)) return Long.MIN_VALUE;
            // The slot is cleared only when its range is returned, so each range is handed out
            // once.
            marks[i] = Long.MIN_VALUE;
            return r;
        }
    }
}
