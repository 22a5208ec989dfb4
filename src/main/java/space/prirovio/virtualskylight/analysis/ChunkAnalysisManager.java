package space.prirovio.virtualskylight.analysis;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import space.prirovio.virtualskylight.VirtualSkylightMod;
import space.prirovio.virtualskylight.config.VirtualSkylightConfig;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/**
 * Per-level chunk and column analysis: queues loaded chunks and changed columns, works through them on the
 * level tick under per-tick budgets, publishes the resulting bands and re-checks the affected light.
 */
public final class ChunkAnalysisManager {

    /**
     * Caps both the candidates tried per column in qualifyColumn and those kept for the settle
     * loop.
     */
    private static final int MAX_CANDIDATES_PER_COLUMN = 3;

    // Four-neighborhood offsets: +X, -X, +Z, -Z.
    private static final int[][] NEIGHBOR_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};


    /**
     * The queues accept additions from any thread; the fastutil sets have no locking and rely on
     * being touched from one thread.
     */
    private static final class LevelState {
        // chunks queued by chunk loads and reanalysis commands
        final ConcurrentLinkedQueue<Long> pendingLoads = new ConcurrentLinkedQueue<>();
        // unresolved chunks requeued after a nearby chunk was analyzed on load
        final ConcurrentLinkedQueue<Long> pendingRequeues = new ConcurrentLinkedQueue<>();
        /**
         * The inbox takes raw edits; the linked set removes duplicates and keeps insertion order,
         * so the oldest dirty columns are processed first.
         */
        final ConcurrentLinkedQueue<Long> dirtyInbox = new ConcurrentLinkedQueue<>();
        final LongLinkedOpenHashSet dirtyColumns = new LongLinkedOpenHashSet();
        final LongOpenHashSet unresolvedChunks = new LongOpenHashSet();
        // Chunks already drained this tick, so the same chunk is not analyzed twice in one tick.
        final LongOpenHashSet drainSet = new LongOpenHashSet();
    }

    private static final Map<Level, LevelState> LEVELS = new ConcurrentHashMap<>();

    private ChunkAnalysisManager() {
    }

    private static LevelState state(Level level) {
        // State is created lazily by feeders; the tick uses get(), so ticking alone never creates
        // state for a level.
        return LEVELS.computeIfAbsent(level, key -> new LevelState());
    }

    private static long packColumn(int x, int z) {
        // The mask keeps a negative z from sign-extending over x; x=1, z=-1 packs to
        // 0x00000001_FFFFFFFF. Unpacked as (int) (packed >> 32) and (int) packed.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    // ---- Load / unload feed ----

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof Level level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        if (!VirtualSkylightConfig.levelEnabled(level) || !VirtualSkylightConfig.ANALYZE_ON_CHUNK_LOAD.get()) {
            return;
        }
        // Only queued here; analysis runs on the level tick under the per-tick chunk budget.
        state(level).pendingLoads.add(chunk.getPos().toLong());
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }
        long pos = event.getChunk().getPos().toLong();
        VirtualSkyBands.removeChunk(level, pos);
        LevelState state = LEVELS.get(level);
        if (state != null) {
            // Dropping the entry stops nearby loads from requeueing an unloaded chunk; stale queue
            // entries are discarded when drained.
            state.unresolvedChunks.remove(pos);
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            LEVELS.remove(level);
            VirtualSkyBands.clear(level);
        }
    }

    /**
     * Drops the queued analysis state of every level.
     */
    public static void clearAll() {
        LEVELS.clear();
    }

    /**
     * Queues the column of a light-relevant block change for reanalysis on the next level tick.
     */
    public static void onLightRelevantBlockChange(Level level, BlockPos pos) {
        if (!VirtualSkylightConfig.levelEnabled(level)) {
            return;
        }
        // Only the column is kept; the Y of the change is ignored and the whole column is
        // requalified.
        state(level).dirtyInbox.add(packColumn(pos.getX(), pos.getZ()));
    }

    // ---- Analysis tick ----

    public static void onLevelTick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        LevelState state = LEVELS.get(level);
        // No state means nothing was ever queued for this level.
        if (state == null || !VirtualSkylightConfig.levelEnabled(level)) {
            return;
        }
        int remainingChunkBudget = VirtualSkylightConfig.CHUNKS_PER_TICK.get();

        // 1. drain pending chunk loads, then requeues; one per-tick budget covers both (fresh loads first)
        state.drainSet.clear();
        // Fresh loads go first; requeues only get the budget they leave, so a busy load queue can
        // defer requeues.
        remainingChunkBudget = drainChunkQueue(level, state, state.pendingLoads, true, remainingChunkBudget);
        drainChunkQueue(level, state, state.pendingRequeues, false, remainingChunkBudget);
        // Clearing before and after limits de-duplication to this tick; a chunk queued again later
        // is analyzed again.
        state.drainSet.clear();

        // 2. drain write-dirty columns into the de-duplicating work lane
        Long fromInbox;
        // The inbox is always emptied in full; only the processing below is budgeted.
        while ((fromInbox = state.dirtyInbox.poll()) != null) {
            state.dirtyColumns.add(fromInbox);
        }

        // 3. process a capped number of dirty columns
        if (!state.dirtyColumns.isEmpty()) {
            int budget = VirtualSkylightConfig.COLUMNS_PER_TICK.get();
            LongArrayList batch = new LongArrayList(Math.min(budget, state.dirtyColumns.size()));
            // Columns are removed from the set before processing because reanalyzeColumn adds
            // neighbors to it; columns added during this tick wait for the next.
            LongListIterator iterator = state.dirtyColumns.iterator();
            while (iterator.hasNext() && batch.size() < budget) {
                batch.add(iterator.nextLong());
                iterator.remove();
            }
            for (int i = 0; i < batch.size(); i++) {
                long packed = batch.getLong(i);
                reanalyzeColumn(level, (int) (packed >> 32), (int) packed, state);
            }
        }
    }

    /**
     * Analyzes loaded chunks from a queue until the budget is spent; chunks that are not loaded are dropped.
     * @return the remaining budget after draining (so sources can share one per-tick cap).
     */
    private static int drainChunkQueue(Level level, LevelState state,
                                       ConcurrentLinkedQueue<Long> queue, boolean isFreshLoad, int budget) {
        Long packed;
        // The budget is checked before polling so no entry is lost; only analyzed chunks consume
        // budget.
        while (budget > 0 && (packed = queue.poll()) != null) {
            long chunkLong = packed;
            if (!state.drainSet.add(chunkLong)) {
                // The duplicate entry is consumed and discarded, not deferred.
                continue; // this tick's drain already counted this chunk
            }
            // With load=false this never loads or generates a chunk; null means it is not loaded
            // at FULL status.
            LevelChunk chunk = (LevelChunk) level.getChunk(ChunkPos.getX(chunkLong), ChunkPos.getZ(chunkLong),
                    ChunkStatus.FULL, false);
            if (chunk != null) {
                analyzeChunk(level, chunk, state, isFreshLoad);
                budget--;
            }
        }
        return budget;
    }

    // ---- Column analysis core (shared by bulk full scans and incremental edits) ----

    /**
     * Result of qualifying one column: either a qualified band with its support, or the insufficient-data
     * flag (band bounds {@link VirtualSkyBands#NONE}) for a column that must be rescanned later.
     */
    private record Qualification(int bottom, int top, int ref, int hop, boolean insufficient) {
    }

    private static void analyzeChunk(Level level, LevelChunk chunk, LevelState state, boolean fromLoad) {
        long startNanos = System.nanoTime();
        ChunkPos pos = chunk.getPos();

        // Build the chunk's complete new bands privately, then publish them at once.
        VirtualSkyBands.ChunkBands next = new VirtualSkyBands.ChunkBands();
        boolean unresolved = false;
        int qualifying = 0;
        // per-column pending candidate list (indexed lx + lz*16); a column drops its list once qualified
        var pendingCands = new ColumnAnalyzer.Candidate[256][];

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = pos.getMinBlockX() + lx;
                int wz = pos.getMinBlockZ() + lz;
                // With no neighbor function, this first pass qualifies by surface classification
                // only.
                Qualification q = qualifyColumn(level, chunk, wx, wz, null, false);
                // A column with no qualifying candidate returns null and, like a column whose
                // classification lacked data, keeps its candidates for the settle loop.
                // The chunk stays unresolved even if continuity support later settles this column.
                if (q != null && q.insufficient()) {
                    unresolved = true;
                }
                if (q != null && q.top() != VirtualSkyBands.NONE) {
                    next.set(lx, lz, q.bottom(), q.top(), q.ref(), q.hop());
                    qualifying++;
                } else {
                    // Keep up to MAX_CANDIDATES_PER_COLUMN raw candidates for the settle loop below.
                    var list = new ArrayList<ColumnAnalyzer.Candidate>(MAX_CANDIDATES_PER_COLUMN);
                    int collected = 0;
                    ColumnAnalyzer.Candidate cand = ColumnAnalyzer.analyze(chunk, lx, lz);
                    while (cand != null && collected < MAX_CANDIDATES_PER_COLUMN) {
                        list.add(cand);
                        // Each further candidate is searched from the previous candidate's
                        // surfaceY.
                        cand = ColumnAnalyzer.analyze(chunk, lx, lz, cand.surfaceY());
                        collected++;
                    }
                    if (!list.isEmpty()) {
                        pendingCands[lx + lz * 16] = list.toArray(new ColumnAnalyzer.Candidate[0]);
                    }
                }
            }
        }

        // Settle: resolve pending candidates through continuity support until nothing changes.
        // In-chunk neighbors read the working bands; cross-chunk neighbors read the published bands.
        boolean settleProgressed = true;
        // Every pass that makes progress resolves at least one of the 256 slots, so the loop runs
        // at most 257 passes.
        while (settleProgressed) {
            settleProgressed = false;
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int idx = lx + lz * 16;
                    if (pendingCands[idx] == null) {
                        continue;
                    }
                    // Copies for the lambda, which needs effectively final values.
                    int lxc = lx;
                    int lzc = lz;
                    IntFunction<SurfaceClassifier.NeighborSupport> neighborFn = d -> {
                        int nx = lxc + NEIGHBOR_OFFSETS[d][0];
                        int nz = lzc + NEIGHBOR_OFFSETS[d][1];
                        if (nx >= 0 && nx < 16 && nz >= 0 && nz < 16) {
                            // Reads the working bands, so columns resolved earlier in the same
                            // pass already count as support.
                            int t = next.top(nx, nz);
                            return t == VirtualSkyBands.NONE ? null
                                    : new SurfaceClassifier.NeighborSupport(next.bottom(nx, nz), t,
                                    next.ref(nx, nz), next.hop(nx, nz));
                        }
                        // Neighbors in other chunks come from published bands and give no support
                        // if that chunk has none.
                        return publishedSupport(level, pos.getMinBlockX() + nx, pos.getMinBlockZ() + nz);
                    };
                    for (ColumnAnalyzer.Candidate cand : pendingCands[idx]) {
                        long sup = SurfaceClassifier.continuitySupport(cand.bandBottom(), cand.bandTop(),
                                cand.roofThickness(), neighborFn);
                        if (sup != Long.MIN_VALUE) {
                            // Support is packed with ref in the high 32 bits and hop in the low 32
                            // bits.
                            next.set(lx, lz, cand.bandBottom(), cand.bandTop(),
                                    (int) (sup >> 32), (int) sup);
                            pendingCands[idx] = null;
                            qualifying++;
                            settleProgressed = true;
                            break; // column resolved
                        }
                    }
                }
            }
        }

        // Apply the new bands, then mark the outside neighbors of changed edge columns dirty.
        List<int[]> changedColumns = applyChunkBands(level, pos, next);
        for (int[] col : changedColumns) {
            // The mask gives local coordinates for negative world values too, e.g. -1 & 15 = 15.
            int lx = col[0] & 15;
            int lz = col[1] & 15;
            if (lx == 0 || lx == 15 || lz == 0 || lz == 15) {
                for (int[] offset : NEIGHBOR_OFFSETS) {
                    // All four neighbors are marked, including those inside this chunk, which are
                    // simply requalified.
                    state.dirtyColumns.add(packColumn(col[0] + offset[0], col[1] + offset[1]));
                }
            }
        }

        // A chunk with missing data stays registered as unresolved until rescanned.
        long chunkLong = pos.toLong();
        if (unresolved) {
            state.unresolvedChunks.add(chunkLong);
        } else {
            state.unresolvedChunks.remove(chunkLong);
        }
        // A newly loaded chunk may supply data that nearby unresolved chunks were missing.
        if (fromLoad) {
            // Only fresh loads requeue neighbors, so analyzing a requeued chunk never triggers
            // further requeues.
            requeueUnresolvedNear(state, pos);
        }

        if (VirtualSkylightConfig.DEBUG_LOGGING.get()) {
            VirtualSkylightMod.LOGGER.info("Analyzed chunk {},{}: {} virtual skylight columns, unresolved={}, {} us",
                    pos.x, pos.z, qualifying, unresolved, (System.nanoTime() - startNanos) / 1000L);
        }
    }

    /**
     * Published band and support of a column as neighbor support, or null if the column has no band.
     */
    private static SurfaceClassifier.NeighborSupport publishedSupport(Level level, int wx, int wz) {
        // Long.MIN_VALUE marks a column without a band; a band packs the bottom in the low 32 bits
        // and the top in the high 32 bits.
        long band = VirtualSkyBands.getBand(level, wx, wz);
        if (band == Long.MIN_VALUE) {
            return null;
        }
        long sup = VirtualSkyBands.getSupport(level, wx, wz);
        return new SurfaceClassifier.NeighborSupport((int) band, (int) (band >> 32),
                (int) (sup >> 32), (int) sup);
    }

    /** Requeues unresolved chunks within the search radius of a newly loaded chunk. */
    private static void requeueUnresolvedNear(LevelState state, ChunkPos loaded) {
        if (state.unresolvedChunks.isEmpty()) {
            return;
        }
        // search radius in chunks, plus one
        int radius = (VirtualSkylightConfig.SURFACE_SEARCH_RADIUS.get() >> 4) + 1;
        long loadedPos = loaded.toLong();
        LongIterator iterator = state.unresolvedChunks.iterator();
        while (iterator.hasNext()) {
            long target = iterator.nextLong();
            if (target == loadedPos) {
                continue;
            }
            if (Math.abs(ChunkPos.getX(target) - loaded.x) <= radius
                    && Math.abs(ChunkPos.getZ(target) - loaded.z) <= radius) {
                // The chunk stays in unresolvedChunks until an analysis finds it complete or it
                // unloads.
                state.pendingRequeues.add(target);
            }
        }
    }

    /**
     * Qualifies a column from up to MAX_CANDIDATES_PER_COLUMN raw candidates, top down. Each candidate is
     * checked by surface classification and, when {@code neighborFn} is given, by continuity support;
     * {@code continuityFirst} decides which of the two is tried first. Returns null when no candidate
     * qualifies, or an insufficient-data result when classification lacked data.
     */
    private static Qualification qualifyColumn(Level level, LevelChunk chunk, int wx, int wz,
                                               IntFunction<SurfaceClassifier.NeighborSupport> neighborFn,
                                               boolean continuityFirst) {
        boolean insufficient = false;
        ColumnAnalyzer.Candidate cand = ColumnAnalyzer.analyze(chunk, wx & 15, wz & 15);
        int examined = 0;
        while (cand != null && examined < MAX_CANDIDATES_PER_COLUMN) {
            if (continuityFirst && neighborFn != null) {
                long sup = SurfaceClassifier.continuitySupport(cand.bandBottom(), cand.bandTop(),
                        cand.roofThickness(), neighborFn);
                if (sup != Long.MIN_VALUE) {
                    return new Qualification(cand.bandBottom(), cand.bandTop(), (int) (sup >> 32), (int) sup, false);
                }
            }
            switch (SurfaceClassifier.classify(level, wx, wz, cand.bandBottom(), cand.bandTop())) {
                case QUALIFIED -> {
                    // A directly classified column is its own reference: ref is its bottom and hop
                    // is 0.
                    return new Qualification(cand.bandBottom(), cand.bandTop(), cand.bandBottom(), 0, false);
                }
                case INSUFFICIENT_DATA -> insufficient = true;
                default -> {}
            }
            if (!continuityFirst && neighborFn != null) {
                long sup = SurfaceClassifier.continuitySupport(cand.bandBottom(), cand.bandTop(),
                        cand.roofThickness(), neighborFn);
                if (sup != Long.MIN_VALUE) {
                    return new Qualification(cand.bandBottom(), cand.bandTop(), (int) (sup >> 32), (int) sup, false);
                }
            }
            // A later continuity match can still qualify this candidate before the loop stops
            // here.
            if (insufficient) {
                // lower candidates are not examined once data is missing
                break;
            }
            cand = ColumnAnalyzer.analyze(chunk, wx & 15, wz & 15, cand.surfaceY());
            examined++;
        }
        // Both bounds NONE mean no band; callers tell this result apart from null by the flag.
        return insufficient ? new Qualification(VirtualSkyBands.NONE, VirtualSkyBands.NONE, 0, 0, true) : null;
    }

    /**
     * Re-qualifies one column against published neighbor support; if its band or support changed, publishes
     * it, re-checks the light over the old and new range and marks the four neighbors dirty.
     */
    private static void reanalyzeColumn(Level level, int wx, int wz, LevelState state) {
        LevelChunk chunk = (LevelChunk) level.getChunk(wx >> 4, wz >> 4, ChunkStatus.FULL, false);
        // A column in an unloaded chunk is dropped from the work lane, not retried.
        if (chunk == null) {
            return;
        }
        Qualification q = qualifyColumn(level, chunk, wx, wz,
                d -> publishedSupport(level, wx + NEIGHBOR_OFFSETS[d][0], wz + NEIGHBOR_OFFSETS[d][1]), false);
        int newLow = VirtualSkyBands.NONE;
        int newHigh = VirtualSkyBands.NONE;
        int newRef = 0;
        int newHop = 0;
        if (q != null) {
            if (q.insufficient()) {
                // The chunk is marked for a rescan, and the column's band is cleared below.
                state.unresolvedChunks.add(ChunkPos.asLong(wx >> 4, wz >> 4));
            } else {
                newLow = q.bottom();
                newHigh = q.top();
                newRef = q.ref();
                newHop = q.hop();
            }
        }
        long old = VirtualSkyBands.getBand(level, wx, wz);
        long oldSup = VirtualSkyBands.getSupport(level, wx, wz);
        int oldLow = old == Long.MIN_VALUE ? VirtualSkyBands.NONE : (int) old;
        int oldHigh = old == Long.MIN_VALUE ? VirtualSkyBands.NONE : (int) (old >> 32);
        int oldRef = oldSup == Long.MIN_VALUE ? 0 : (int) (oldSup >> 32);
        int oldHop = oldSup == Long.MIN_VALUE ? 0 : (int) oldSup;
        boolean rangeChanged = oldLow != newLow || oldHigh != newHigh;
        boolean supportChanged = oldRef != newRef || oldHop != newHop;
        // Stopping on no change is what ends the spread of dirty neighbors.
        if (!rangeChanged && !supportChanged) {
            return;
        }
        if (rangeChanged && oldHigh != VirtualSkyBands.NONE) {
            // The old range is deactivated before the new band is published.
            VirtualSkyBands.markDeactivated(level, wx, wz, oldLow, oldHigh);
        }
        VirtualSkyBands.setBand(level, wx, wz, newLow, newHigh, newRef, newHop);
        if (rangeChanged) {
            // The sweep covers the union of old and new range: old none and new 60..70 sweeps
            // 60..70; old 50..55 and new 60..70 sweeps 50..70.
            sweepColumn(level, wx, wz,
                    Math.min(oldHigh == VirtualSkyBands.NONE ? Integer.MAX_VALUE : oldLow,
                            newHigh == VirtualSkyBands.NONE ? Integer.MAX_VALUE : newLow),
                    Math.max(oldHigh == VirtualSkyBands.NONE ? Integer.MIN_VALUE : oldHigh,
                            newHigh == VirtualSkyBands.NONE ? Integer.MIN_VALUE : newHigh));
        }
        // Neighbors are marked even if only support changed, because their continuity support
        // reads this column's ref and hop.
        for (int[] offset : NEIGHBOR_OFFSETS) {
            state.dirtyColumns.add(packColumn(wx + offset[0], wz + offset[1]));
        }
    }

    /**
     * Publishes a chunk's new bands and re-checks the light of every column whose band changed (over the
     * union of old and new range) or whose unchanged band is not fully lit.
     * @return columns whose bands changed, as {wx, wz}
     */
    private static List<int[]> applyChunkBands(Level level, ChunkPos pos, VirtualSkyBands.ChunkBands next) {
        var lightEngine = level.getChunkSource().getLightEngine();
        var probe = new BlockPos.MutableBlockPos();
        var queuedSweeps = new ArrayList<int[]>();
        var changedColumns = new ArrayList<int[]>();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = pos.getMinBlockX() + lx;
                int wz = pos.getMinBlockZ() + lz;
                long old = VirtualSkyBands.getBand(level, wx, wz);
                int oldLow = old == Long.MIN_VALUE ? VirtualSkyBands.NONE : (int) old;
                int oldHigh = old == Long.MIN_VALUE ? VirtualSkyBands.NONE : (int) (old >> 32);
                int newLow = next.bottom(lx, lz);
                int newHigh = next.top(lx, lz);
                if (oldLow == newLow && oldHigh == newHigh) {
                    // Band unchanged: sweep only if it is not fully lit yet.
                    if (newHigh != VirtualSkyBands.NONE && !isBandLit(level, wx, wz, newLow, newHigh, probe)) {
                        queuedSweeps.add(new int[]{wx, wz, newLow, newHigh});
                    }
                    continue;
                }
                if (oldHigh != VirtualSkyBands.NONE) {
                    VirtualSkyBands.markDeactivated(level, wx, wz, oldLow, oldHigh);
                }
                changedColumns.add(new int[]{wx, wz});
                int sweepLow = Math.min(oldHigh == VirtualSkyBands.NONE ? Integer.MAX_VALUE : oldLow,
                        newHigh == VirtualSkyBands.NONE ? Integer.MAX_VALUE : newLow);
                int sweepHigh = Math.max(oldHigh == VirtualSkyBands.NONE ? Integer.MIN_VALUE : oldHigh,
                        newHigh == VirtualSkyBands.NONE ? Integer.MIN_VALUE : newHigh);
                if (sweepLow <= sweepHigh) {
                    queuedSweeps.add(new int[]{wx, wz, sweepLow, sweepHigh});
                }
            }
        }
        // Publish before sweeping so the light checks see the new bands.
        VirtualSkyBands.setChunkBands(level, pos.toLong(), next);
        for (int[] swept : queuedSweeps) {
            sweepColumnWith(lightEngine, swept[0], swept[1], swept[2], swept[3]);
        }
        return changedColumns;
    }

    /**
     * True when the bottom, middle and top of the band all have full sky light.
     */
    private static boolean isBandLit(Level level, int x, int z, int low, int high, BlockPos.MutableBlockPos probe) {
        // Only three heights are sampled: low 60 and high 71 check 60, 65 and 71; 15 is full sky
        // light.
        int mid = (low + high) / 2;
        return level.getBrightness(LightLayer.SKY, probe.set(x, low, z)) == 15
                && level.getBrightness(LightLayer.SKY, probe.set(x, mid, z)) == 15
                && level.getBrightness(LightLayer.SKY, probe.set(x, high, z)) == 15;
    }

    /** Re-checks the light of one column between low and high; an empty range does nothing. */
    public static void sweepColumn(Level level, int wx, int wz, int low, int high) {
        if (low > high) {
            return;
        }
        sweepColumnWith(level.getChunkSource().getLightEngine(), wx, wz, low, high);
    }

    private static void sweepColumnWith(
            LevelLightEngine lightEngine,
            int wx, int wz, int low, int high) {
        var pos = new BlockPos.MutableBlockPos();
        // Both ends are included, so the cost is high - low + 1 light checks.
        for (int y = low; y <= high; y++) {
            lightEngine.checkBlock(pos.set(wx, y, wz));
        }
    }

    /**
     * Queues every chunk in a square chunk radius for the normal analysis tick. Returns the number of chunks
     * queued.
     */
    public static int queueReanalysis(Level level, ChunkPos center, int chunkRadius) {
        // The state is created even when the level is disabled; entries then stay queued until it
        // is enabled.
        LevelState state = state(level);
        int chunkCount = 0;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // Chunks are not checked here; any that are not loaded are dropped when drained. A
                // radius of 2 queues 25 chunks.
                state.pendingLoads.add(ChunkPos.asLong(center.x + dx, center.z + dz));
                chunkCount++;
            }
        }
        return chunkCount;
    }

}
