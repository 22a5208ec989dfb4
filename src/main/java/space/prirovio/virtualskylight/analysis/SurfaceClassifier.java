package space.prirovio.virtualskylight.analysis;

import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import space.prirovio.virtualskylight.config.VirtualSkylightConfig;

/**
 * Decides whether a candidate column from {@link ColumnAnalyzer} sits near open surface by looking for
 * surrounding sky-anchor columns whose sky level matches the candidate's gap.
 */
public final class SurfaceClassifier {

    /**
     * Tri-state surface-anchor result. {@link #QUALIFIED} means enough well-spread sky anchors were found.
     * {@link #REJECTED} means the search radius was exhausted without that. {@link #INSUFFICIENT_DATA} means
     * the search was exhausted but touched chunks that are not loaded, so no conclusion is safe yet.
     */
    public enum Result {
        QUALIFIED,
        REJECTED,
        INSUFFICIENT_DATA
    }

    /** A neighbor column's band, the reference bottom it is anchored to, and its hop count. */
    public record NeighborSupport(int bottom, int top, int refBottom, int hop) {}

    private SurfaceClassifier() {}

    /**
     * Classifies the column's open-surface eligibility. Square rings of growing size, sampled every
     * {@code ANCHOR_SAMPLE_STEP} blocks out to {@code SURFACE_SEARCH_RADIUS}, are searched for anchor
     * columns whose lowest sky source lies within {@code MAX_SURFACE_DEVIATION} of {@code candidateBottom}
     * and, when the line-of-sight gate is enabled, is visible from the candidate's top.
     */
    public static Result classify(Level level, int worldX, int worldZ, int candidateBottom, int candidateTop) {
        int radius = VirtualSkylightConfig.SURFACE_SEARCH_RADIUS.get();
        int step = VirtualSkylightConfig.ANCHOR_SAMPLE_STEP.get();
        int deviation = VirtualSkylightConfig.MAX_SURFACE_DEVIATION.get();
        int needed = VirtualSkylightConfig.MIN_SKY_ANCHORS.get();
        boolean los = VirtualSkylightConfig.ANCHOR_LINE_OF_SIGHT.get();
        // Anchors must come from several directions around the column, tracked as a bitmask of octants.
        int found = 0;
        int octants = 0;
        boolean missingChunks = false;
        // Only the border of each ring is sampled; the four edges are walked together.
        for (int ring = step; ring <= radius; ring += step) {
            // Each edge covers offsets [-ring, ring), so each corner is sampled exactly once. With
            // ring 4 and step 2 that is four points per edge and sixteen per ring.
            for (int i = -ring; i < ring; i += step) {
                for (int e = 0; e < 4; e++) {
                    int ax = switch (e) {
                        case 0 -> worldX + i;
                        case 1 -> worldX + ring;
                        case 2 -> worldX - i;
                        default -> worldX - ring;
                    };
                    int az = switch (e) {
                        case 0 -> worldZ - ring;
                        case 1 -> worldZ + i;
                        case 2 -> worldZ + ring;
                        default -> worldZ - i;
                    };
                    if (anchorAt(level, ax, az, worldX, worldZ, candidateBottom, candidateTop, deviation, los)) {
                        found++;
                        octants |= 1 << octantOf(ax - worldX, az - worldZ);
                    }
                }
                // This is checked after every group of four samples, so a ring can qualify partway
                // through.
                if (found >= needed && hasAngularSpread(octants)) {
                    return Result.QUALIFIED;
                }
            }
            // This runs only after a ring fails to qualify, and once a missing chunk is seen the
            // flag stays set.
            if (!missingChunks) {
                missingChunks = ringHasMissingChunk(level, worldX, worldZ, ring);
            }
        }
        return missingChunks ? Result.INSUFFICIENT_DATA : Result.REJECTED;
    }

    /** 8-sector direction binning from an offset to an anchor. */
    private static int octantOf(int dx, int dz) {
        // atan2 lies in [-π, π]. Shifting by π and dividing by π/4 gives [0, 8], and & 7 folds 8
        // into 0. Offset (4, 0) maps to 4, (0, 4) to 6, and (-4, 0) to 8 and so to 0.
        return (int) Math.floor((Math.atan2(dz, dx) + Math.PI) / (Math.PI / 4.0)) & 7;
    }

    /** True when the anchor octants cannot be covered by any window of two adjacent sectors. */
    private static boolean hasAngularSpread(int octantMask) {
        if (octantMask == 0) {
            return false;
        }
        // Windows wrap, so s = 7 covers octants 7 and 0. Mask 0b11 fails, while octants 0 and 2
        // (0b101) pass because no adjacent pair holds both.
        for (int s = 0; s < 8; s++) {
            int window = (1 << s) | (1 << ((s + 1) & 7));
            if ((octantMask & ~window) == 0) {
                return false; // this two-sector window contains every anchor, so the spread is too small
            }
        }
        return true;
    }

    /**
     * Counts the sky-anchor columns around {@code (worldX, worldZ)} using the same anchor predicate as
     * {@link #classify}, without the early QUALIFIED exit.
     */
    public static int countAnchors(Level level, int worldX, int worldZ, int candidateBottom, int candidateTop) {
        int radius = VirtualSkylightConfig.SURFACE_SEARCH_RADIUS.get();
        int step = VirtualSkylightConfig.ANCHOR_SAMPLE_STEP.get();
        int deviation = VirtualSkylightConfig.MAX_SURFACE_DEVIATION.get();
        boolean los = VirtualSkylightConfig.ANCHOR_LINE_OF_SIGHT.get();
        int found = 0;
        for (int ring = step; ring <= radius; ring += step) {
            // This uses the same ring walk as classify, but every ring is scanned and an unloaded
            // chunk simply counts as no anchor.
            for (int i = -ring; i < ring; i += step) {
                found += anchorAt(level, worldX + i, worldZ - ring, worldX, worldZ, candidateBottom, candidateTop, deviation, los) ? 1 : 0;
                found += anchorAt(level, worldX + ring, worldZ + i, worldX, worldZ, candidateBottom, candidateTop, deviation, los) ? 1 : 0;
                found += anchorAt(level, worldX - i, worldZ + ring, worldX, worldZ, candidateBottom, candidateTop, deviation, los) ? 1 : 0;
                found += anchorAt(level, worldX - ring, worldZ - i, worldX, worldZ, candidateBottom, candidateTop, deviation, los) ? 1 : 0;
            }
        }
        return found;
    }

    /**
     * Continuity support from the four neighbors supplied by {@code neighbor} (indices 0..3). A neighbor
     * supports this column when its band lies within the configured surface/obstruction steps, its
     * reference bottom is within {@code MAX_SURFACE_DEVIATION}, and one more hop stays within
     * {@code CONTINUITY_MAX_HOPS}. Returns the best (fewest-hop) result packed as reference bottom in the
     * high 32 bits and hop count in the low 32 bits, or {@link Long#MIN_VALUE} when continuity is disabled,
     * the roof is too thick, or no neighbor qualifies.
     */
    public static long continuitySupport(int candidateBottom, int candidateTop, int roofThickness,
                                         IntFunction<NeighborSupport> neighbor) {
        if (VirtualSkylightConfig.CONTINUITY.get()
                && roofThickness <= VirtualSkylightConfig.CONTINUITY_MAX_ROOF_THICKNESS.get()) {
            int surfaceStep = VirtualSkylightConfig.CONTINUITY_SURFACE_STEP.get();
            int obstructionStep = VirtualSkylightConfig.CONTINUITY_OBSTRUCTION_STEP.get();
            int deviation = VirtualSkylightConfig.MAX_SURFACE_DEVIATION.get();
            int maxHops = VirtualSkylightConfig.CONTINUITY_MAX_HOPS.get();
            int bestHop = Integer.MAX_VALUE;
            int bestRef = 0;
            for (int d = 0; d < 4; d++) {
                NeighborSupport s = neighbor.apply(d);
                // Measuring against refBottom rather than the neighbor's bottom bounds drift along
                // a chain: each hop may move by surfaceStep, but the whole chain stays within
                // deviation of the reference. The strict < keeps the lowest index among equal hop
                // counts.
                if (s != null && s.hop() >= 0 && s.hop() + 1 <= maxHops
                        && Math.abs(s.bottom() - candidateBottom) <= surfaceStep
                        && Math.abs(s.top() - candidateTop) <= obstructionStep
                        && Math.abs(candidateBottom - s.refBottom()) <= deviation && s.hop() + 1 < bestHop) {
                    bestHop = s.hop() + 1;
                    bestRef = s.refBottom();
                }
            }
            // bestHop is at least 1, so a packed result never equals Long.MIN_VALUE. Decode with
            // (int) (v >> 32) and (int) v. For example, refBottom -10 with hop 2 packs as
            // 0xFFFFFFF6_00000002.
            return bestHop == Integer.MAX_VALUE ? Long.MIN_VALUE : ((long) bestRef << 32) | (bestHop & 0xffffffffL);
        }
        return Long.MIN_VALUE;
    }

    /**
     * Whether the column {@code (x, z)} is a sky anchor: its chunk is loaded, its lowest sky source lies
     * within {@code deviation} of {@code candidateBottom}, and, when {@code los} is set, that source is
     * visible from the candidate's top.
     */
    private static boolean anchorAt(Level level, int x, int z, int fromX, int fromZ, int candidateBottom,
                                    int candidateTop, int deviation, boolean los) {
        // With load set to false, this returns null for chunks not loaded to FULL rather than
        // loading them. >> 4 and & 15 floor for negatives: x = -1 is chunk -1, local 15.
        ChunkAccess chunk = level.getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
        if (chunk == null) {
            return false;
        }
        int skyY = chunk.getSkyLightSources().getLowestSourceY(x & 15, z & 15);
        if (skyY != Integer.MIN_VALUE && Math.abs(skyY - candidateBottom) <= deviation) {
            return !los || hasLineOfSight(level, fromX, candidateTop, fromZ, x, skyY, z);
        }
        return false;
    }

    /**
     * Amanatides-Woo DDA through the voxel grid from the candidate voxel to the anchor's surface voxel.
     * Voxels that block no light are passable; everything else blocks. The anchor's own surface voxel is
     * not inspected.
     */
    private static boolean hasLineOfSight(Level level, int x0, int y0, int z0, int x1, int y1, int z1) {
        // The ray starts at the voxel centre. After normalizing, t counts blocks along the ray,
        // and the target centre is reached at len.
        double sx = x0 + 0.5, sy = y0 + 0.5, sz = z0 + 0.5;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0E-6) {
            return true;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        int bx = x0, by = y0, bz = z0;
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        // The start is a voxel centre, so every first boundary is half a voxel away and tMax
        // starts at 0.5 * tDelta.
        double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? bx + 1 - sx : sx - bx) * tDeltaX;
        double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? by + 1 - sy : sy - by) * tDeltaY;
        double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? bz + 1 - sz : sz - bz) * tDeltaZ;

        // The candidate's own voxel is never tested; inspection begins with the first voxel
        // entered.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double t = 0;
        while (t < len) {
            // One axis steps per iteration, with ties favouring X and then Y. At an exact edge
            // crossing, the X-side neighbor is entered and inspected before the diagonal voxel, so
            // it alone can block.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                bx += stepX;
                t = tMaxX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                by += stepY;
                t = tMaxY;
                tMaxY += tDeltaY;
            } else {
                bz += stepZ;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
            }
            if (t >= len || (bx == x1 && by == y1 && bz == z1)) {
                return true; // reached the anchor's surface voxel, which is not inspected
            }
            ChunkAccess chunk = level.getChunk(bx >> 4, bz >> 4, ChunkStatus.FULL, false);
            if (chunk == null) {
                return false; // inside an unloaded chunk mid-segment
            }
            pos.set(bx, by, bz);
            if (chunk.getBlockState(pos).getLightBlock(chunk, pos) != 0) {
                return false;
            }
        }
        return true;
    }

    /** True when any of the four corner chunks of the ring is not loaded. */
    private static boolean ringHasMissingChunk(Level level, int worldX, int worldZ, int ring) {
        return level.getChunk((worldX + ring) >> 4, (worldZ + ring) >> 4, ChunkStatus.FULL, false) == null
                || level.getChunk((worldX - ring) >> 4, (worldZ + ring) >> 4, ChunkStatus.FULL, false) == null
                || level.getChunk((worldX + ring) >> 4, (worldZ - ring) >> 4, ChunkStatus.FULL, false) == null
                || level.getChunk((worldX - ring) >> 4, (worldZ - ring) >> 4, ChunkStatus.FULL, false) == null;
    }

}
