package space.prirovio.virtualskylight.analysis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

import space.prirovio.virtualskylight.config.VirtualSkylightConfig;

/**
 * A purely intra-column scan answering "is there an underground air gap whose ceiling is an occluder, and
 * what is its extent?" Lateral checks are left to {@link SurfaceClassifier}.
 */
public final class ColumnAnalyzer {

    /**
     * A candidate band for one column: a contiguous run of non-occluding voxels whose top boundary is an
     * occluding voxel.
     *
     * @param bandBottom       lowest air Y of the gap (inclusive).
     * @param bandTop          topmost air Y of the gap (inclusive); the occluder sits directly at {@code bandTop + 1}.
     * @param airGap           number of voxels in the gap ({@code bandTop - bandBottom + 1}).
     * @param obstructionBottom lowest Y of the occluding voxels immediately above {@code bandTop};
     *                         {@code obstructionBottom - 1 == bandTop}.
     * @param roofThickness    occluding voxels counted while scanning from the column's sky source down to
     *                         this gap.
     */
    public record Candidate(int bandBottom, int bandTop, int airGap, int obstructionBottom, int roofThickness) {
        /** Y of the occluding voxel directly beneath the gap. */
        public int surfaceY() {
            return bandBottom - 1;
        }
    }

    private ColumnAnalyzer() {}

    /** Scans the column downward from its sky-lightable surface for the topmost qualifying underground gap. */
    public static Candidate analyze(ChunkAccess chunk, int localX, int localZ) {
        int skyY = chunk.getSkyLightSources().getLowestSourceY(localX, localZ);
        if (skyY == Integer.MIN_VALUE) {
            return null; // no sky source in this column
        }
        // Passing skyY as startY accepts any gap, since every gap top found lies below the first
        // scanned Y of skyY - 1.
        return analyze(chunk, localX, localZ, skyY);
    }

    /**
     * Scans the column downward from its lowest sky source and returns the first gap of at least
     * {@code MINIMUM_AIR_GAP} voxels whose top lies below {@code startY}; used to continue scanning below an
     * already-probed gap. Returns {@code null} when the column has no sky source or the scan reaches the
     * bottom of the world without finding such a gap.
     */
    public static Candidate analyze(ChunkAccess chunk, int localX, int localZ, int startY) {
        int skyY = chunk.getSkyLightSources().getLowestSourceY(localX, localZ);
        if (skyY == Integer.MIN_VALUE) {
            return null;
        }
        int minY = chunk.getMinBuildHeight();
        int minAirGap = VirtualSkylightConfig.MINIMUM_AIR_GAP.get();
        int x = chunk.getPos().getMinBlockX() + localX;
        int z = chunk.getPos().getMinBlockZ() + localZ;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int roofThickness = 0;
        // Each pass consumes one occluding run and the gap beneath it. y never rises, so the scan
        // always ends at the world bottom.
        for (int y = skyY - 1; y > minY; ) {
            // Walk down through the occluding run above the next gap.
            while (y >= minY && occludes(chunk, pos.set(x, y, z))) {
                roofThickness++;
                y--;
            }
            // There is no air below the roof run, so the column is solid to the bottom.
            if (y < minY) {
                return null;
            }
            int gapTop = y;

            // Scan down for the gap's floor, skipping whole all-air sections.
            while (y >= minY) {
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                if (section.hasOnlyAir()) {
                    // Jump to the top Y of the section below. For y = 37, section 2 starts at 32,
                    // so y becomes 31. For y = -5, section -1 starts at -16, so y becomes -17.
                    y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)) - 1;
                    continue;
                }
                if (occludes(chunk, pos.set(x, y, z))) {
                    break; // floor of the gap
                }
                y--;
            }
            // A gap open down to the world bottom has no floor and never qualifies.
            if (y < minY) {
                return null;
            }
            // y is the floor occluder here. With gapTop 70 and the floor at 64, the gap spans
            // 65..70, six voxels.
            int gapBottom = y + 1;
            int gap = gapTop - gapBottom + 1;
            if (gap >= minAirGap && gapTop < startY) {
                return new Candidate(gapBottom, gapTop, gap, gapTop + 1, roofThickness);
            }
            // Gap too thin or not below startY; keep scanning deeper. Occluders below keep adding to the
            // roof count.
        }
        return null;
    }

    /** True when the block at {@code pos} blocks any light. */
    static boolean occludes(ChunkAccess chunk, BlockPos pos) {
        BlockState state = chunk.getBlockState(pos);
        // Any nonzero light-block value counts, so blocks that only dim light are occluders too.
        return state.getLightBlock(chunk, pos) != 0;
    }
}
