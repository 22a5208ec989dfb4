/*
 * Checks three parts of the analysis directly: ColumnAnalyzer on a hand-built column,
 * SurfaceClassifier.continuitySupport on made-up neighbour records, and the per-chunk band store
 * with its deactivated ranges. The first two tests start a TestServer and stop it at the end. The
 * band-store test uses a lambda BlockGetter as its level key and starts no server.
 */
package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import space.prirovio.virtualskylight.analysis.ColumnAnalyzer;
import space.prirovio.virtualskylight.analysis.SurfaceClassifier;
import space.prirovio.virtualskylight.analysis.SurfaceClassifier.NeighborSupport;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/** The rules the analysis rests on: gaps in a column, continuity support, and the band store. */
class AnalysisRulesTest {
    @TempDir Path dir;

    @Test
    void columnAnalyzerSkipsThinGapsAndContinuesBelowAGap() throws Exception {
        // Automatic analysis is switched off, and the test calls ColumnAnalyzer itself on column
        // (0, 0).
        TestServer s = TestServer.start(dir, "[general]\nenabled = false\n");
        s.fill(0, 120, 0, 0, 120, 0, Blocks.STONE);
        s.fill(0, 140, 0, 0, 140, 0, Blocks.OAK_LEAVES);   // 19-block gap above the stone: too thin
        s.fill(0, 200, 0, 0, 200, 0, Blocks.STONE);
        ColumnAnalyzer.Candidate top = ColumnAnalyzer.analyze(s.level.getChunk(0, 0), 0, 0);
        // The 19-row gap between the stone at 120 and the leaves at 140 is skipped. The topmost
        // candidate is therefore the band 141..199 under the stone at 200: 199 - 141 + 1 = 59 rows
        // of air, under a roof 1 block thick.
        assertEquals(new ColumnAnalyzer.Candidate(141, 199, 59, 200, 1), top);
        // Passing the previous candidate's surfaceY makes the search resume below that candidate.
        ColumnAnalyzer.Candidate below = ColumnAnalyzer.analyze(s.level.getChunk(0, 0), 0, 0, top.surfaceY());
        // The band 64..119 runs from the ground up to the stone at 120, 56 rows in all. The leaves
        // above it are counted into its roof of 3.
        assertEquals(new ColumnAnalyzer.Candidate(64, 119, 56, 120, 3), below, "leaves count as roof");
        assertNull(ColumnAnalyzer.analyze(s.level.getChunk(0, 0), 0, 0, below.surfaceY()), "ground to the bottom");
        s.server.stopServer();
    }

    @Test
    void continuityFollowsTheFewestHopsWithinItsLimits() throws Exception {
        TestServer s = TestServer.start(dir, "");
        NeighborSupport near = new NeighborSupport(65, 101, 64, 1);
        NeighborSupport far = new NeighborSupport(64, 100, 64, 3);
        // The near neighbour has the fewest hops (1). The result takes its reference 64 in the
        // high 32 bits and its hop count plus one, 2, in the low bits; the far neighbour with 3
        // hops loses.
        assertEquals(64L << 32 | 2, support(64, 100, 1, near, far));
        // HOP_FORCED marks bands set by /vsky force, and such a neighbour yields no support.
        assertEquals(Long.MIN_VALUE, support(64, 100, 1, new NeighborSupport(64, 100, 64, VirtualSkyBands.HOP_FORCED)),
                "a forced band supports nothing");
        // Each rejection below changes one input from the passing case: a roof of 29, a neighbour
        // already at 128 hops, a surface of 70 against 65 (step 5), an obstruction of 112 against
        // 101 (step 11), and a bottom of 77 that lies 13 away from the neighbour's reference 64.
        assertEquals(Long.MIN_VALUE, support(64, 100, 29, near), "roof too thick");
        assertEquals(Long.MIN_VALUE, support(64, 100, 1, new NeighborSupport(64, 100, 64, 128)), "hop limit");
        assertEquals(Long.MIN_VALUE, support(70, 100, 1, near), "surface step over 4");
        assertEquals(Long.MIN_VALUE, support(64, 112, 1, near), "obstruction step over 10");
        assertEquals(Long.MIN_VALUE, support(77, 100, 1, new NeighborSupport(77, 100, 64, 1)), "drifted from the reference");
        s.server.stopServer();
    }

    private static long support(int bottom, int top, int roof, NeighborSupport... neighbours) {
        // Direction index d reads the d-th given neighbour. Indexes past the end of the array give
        // null, so that side has no neighbour.
        IntFunction<NeighborSupport> fn = d -> d < neighbours.length ? neighbours[d] : null;
        return SurfaceClassifier.continuitySupport(bottom, top, roof, fn);
    }

    @Test
    void bandStorePacksNegativeValuesAndHandsOutADeactivatedRangeOnce() {
        // Any BlockGetter works as the level key here, so no server is needed.
        BlockGetter level = pos -> null;
        VirtualSkyBands.setBand(level, -1, -1, -64, 80);
        long band = VirtualSkyBands.getBand(level, -1, -1);
        // A negative bottom survives the packing. The int cast reads -64 back from the low 32
        // bits, and the shift reads 80 from the high bits.
        assertEquals(-64, (int) band);
        assertEquals(80, (int) (band >> 32));
        assertNotNull(VirtualSkyBands.get(level, ChunkPos.asLong(-1, -1)));

        // The range -60..70 still lies inside the current band -64..80, so consuming it gives
        // nothing yet.
        VirtualSkyBands.markDeactivated(level, -1, -1, -60, 70);
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.consumeDeactivated(level, -1, -1), "still covered by the band");
        VirtualSkyBands.setBand(level, -1, -1, VirtualSkyBands.NONE, VirtualSkyBands.NONE);
        // Setting NONE empties the chunk's only column, and the chunk entry itself is removed. The
        // deactivated range is still kept and is handed out once below.
        assertNull(VirtualSkyBands.get(level, ChunkPos.asLong(-1, -1)), "an empty chunk is dropped");
        long range = VirtualSkyBands.consumeDeactivated(level, -1, -1);
        assertEquals(-60, (int) range);
        assertEquals(70, (int) (range >> 32));
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.consumeDeactivated(level, -1, -1), "handed out once");
    }
}
