package space.prirovio.virtualskylight.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import space.prirovio.virtualskylight.analysis.ChunkAnalysisManager;
import space.prirovio.virtualskylight.analysis.ColumnAnalyzer;

/**
 * Manual band control behind /vsky force and /vsky clear. Forced bands use the bottom as reference
 * and HOP_FORCED, so continuity never chains from them. A replaced or cleared band is recorded as
 * deactivated before the change, and the light of the old and new range is re-checked.
 */
public final class VirtualSkyDebug {

    private VirtualSkyDebug() {}

    /**
     * Forces each column within {@code radius} blocks of {@code center} (a square) to the band of its
     * detached overhead terrain, i.e. its {@link ColumnAnalyzer#analyze} candidate, without surface
     * classification. Returns the count of columns given a band.
     */
    public static int forceDetected(ServerLevel level, BlockPos center, int radius) {
        int forced = 0;
        for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
            for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                ColumnAnalyzer.Candidate c = ColumnAnalyzer.analyze(level.getChunk(x >> 4, z >> 4), x & 15, z & 15);
                if (c != null) {
                    replaceBand(level, x, z, c.bandBottom(), c.bandTop());
                    forced++;
                }
            }
        }
        return forced;
    }

    /**
     * Forces the band bottomY..topY on every column of the rectangle. Corners and bounds may come in
     * any order; the band is kept inside the build height. Returns the count of columns.
     */
    public static int forceBand(ServerLevel level, int x1, int z1, int x2, int z2, int bottomY, int topY) {
        int bottom = Math.max(Math.min(bottomY, topY), level.getMinBuildHeight());
        int top = Math.min(Math.max(bottomY, topY), level.getMaxBuildHeight() - 1);
        if (bottom > top) return 0;
        int forced = 0;
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                replaceBand(level, x, z, bottom, top);
                forced++;
            }
        }
        return forced;
    }

    /** Clears the band of each column of the rectangle whose band meets bottomY..topY; returns the count cleared. */
    public static int clearBand(ServerLevel level, int x1, int z1, int x2, int z2, int bottomY, int topY) {
        int bottom = Math.min(bottomY, topY);
        int top = Math.max(bottomY, topY);
        int cleared = 0;
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                long band = VirtualSkyBands.getBand(level, x, z);
                // Bottom in the low 32 bits, top in the high 32 bits.
                if (band == Long.MIN_VALUE || (int) band > top || (int) (band >> 32) < bottom) continue;
                VirtualSkyBands.markDeactivated(level, x, z, (int) band, (int) (band >> 32));
                VirtualSkyBands.setBand(level, x, z, VirtualSkyBands.NONE, VirtualSkyBands.NONE);
                ChunkAnalysisManager.sweepColumn(level, x, z, (int) band, (int) (band >> 32));
                cleared++;
            }
        }
        return cleared;
    }

    /** Replaces one column's band with a forced one and re-checks the union of old and new range. */
    private static void replaceBand(ServerLevel level, int x, int z, int bottom, int top) {
        long old = VirtualSkyBands.getBand(level, x, z);
        if (old != Long.MIN_VALUE) {
            VirtualSkyBands.markDeactivated(level, x, z, (int) old, (int) (old >> 32));
        }
        VirtualSkyBands.setBand(level, x, z, bottom, top);
        ChunkAnalysisManager.sweepColumn(level, x, z,
                old == Long.MIN_VALUE ? bottom : Math.min((int) old, bottom),
                old == Long.MIN_VALUE ? top : Math.max((int) (old >> 32), top));
    }
}
