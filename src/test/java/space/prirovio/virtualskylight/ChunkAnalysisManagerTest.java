/*
 * Runs the mod with automatic analysis on and checks the results through sky light and the band
 * store. An island gains a lit band, while a cave and a sealed room do not, and removing an island
 * removes its band. Continuity carries bands across a large island, and chunk loads requeue
 * unresolved chunks. Unloading a chunk or stopping the server drops state. Each test builds
 * terrain with TestServer.fill and then ticks, so queued columns get analysed and the light engine
 * catches up.
 */
package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;

import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/** Automatic analysis (J3), block changes (J4) and clean-up (J5), through the mod's listeners. */
class ChunkAnalysisManagerTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach
    void stop() {
        // The unload test stops the server itself and sets s to null, so this guard prevents a
        // second stop.
        if (s != null && s.server.overworld() != null) s.server.stopServer();
    }

    @Test
    void groundUnderFloatingIslandIsLitWhileCaveAndSealedBoxStayDark() throws Exception {
        s = TestServer.start(dir, "");
        s.tick(40);
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);      // 40x40 slab, 40 above the ground
        // The cave is 34 rows tall, over the default 32-row minimum gap, so its height alone does
        // not rule it out; it must still stay dark.
        s.fill(38, 23, 38, 62, 56, 62, Blocks.AIR);            // cave 8 under the surface, 34 tall
        // The box's cavity is only 3 rows tall. The air on its roof at 68 is open sky.
        s.fill(-3, 63, 30, 3, 67, 36, Blocks.STONE);           // sealed box with a 5x3x5 cavity
        s.fill(-2, 64, 31, 2, 66, 35, Blocks.AIR);
        s.tick(60);

        assertEquals(15, s.sky(0, 64, 0), "ground under the middle of the island");
        assertEquals(15, s.sky(0, 84, 0), "air in the gap");
        assertEquals(0, s.sky(0, 104, 0), "the island itself");
        assertEquals(0, s.sky(50, 40, 50), "carved cave");
        assertEquals(0, s.sky(0, 65, 33), "sealed box");
        assertEquals(15, s.sky(0, 68, 33), "air on the box's roof");
    }

    @Test
    void buildingAndRemovingAnIslandAddsAndRemovesItsBandAndLight() throws Exception {
        s = TestServer.start(dir, "");
        s.tick(40);
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(40);
        // The band starts at 64, the first air row above the ground surface at 63.
        assertEquals(64, (int) VirtualSkyBands.getBand(s.level, 0, 0), "band bottom under the island");
        s.tick(100);
        // The support packs the reference in the high 32 bits and the hop count in the low bits,
        // so 64L << 32 means reference 64 with zero hops.
        assertEquals(64L << 32, VirtualSkyBands.getSupport(s.level, 0, 0), "anchored: ref 64, hop 0, settled");
        assertEquals(15, s.sky(0, 64, 0));

        // Replacing the whole slab with air must delete the band and return full sky light to both
        // the ground and the former island layer.
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.AIR);
        s.tick(40);
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 0, 0), "no band once the island is gone");
        assertEquals(15, s.sky(0, 64, 0), "open sky again");
        assertEquals(15, s.sky(0, 104, 0), "former island layer");
    }

    @Test
    void chunkAnalysisKeepsTheContinuityBandsUnderALargeIsland() throws Exception {
        s = TestServer.start(dir, "[surface]\nsearch_radius = 16\n");
        s.tick(40);
        // With search_radius 16, columns near the middle of this 64x64 slab are more than 16
        // blocks from every edge.
        s.fill(-32, 104, -32, 31, 104, 31, Blocks.STONE);     // no anchor within 16 of the middle chunks
        s.tick(100);
        assertEquals(15, s.sky(8, 64, 8));
        // A nonzero hop count in the low half shows the support came through neighbours, not from
        // an anchor with hop 0.
        assertNotEquals(0, (int) VirtualSkyBands.getSupport(s.level, 8, 8), "lit through continuity");

        // Standing at (8, 8) with radius 0 queues just that chunk. Reanalysing it must rebuild its
        // band from the neighbouring chunks' bands rather than lose it.
        assertEquals(1, s.command(8, 8, "vsky reanalyze 0"));
        s.tick(1);
        assertNotEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 8, 8), "settled from its neighbours");
        assertEquals(15, s.sky(8, 64, 8));
    }

    @Test
    void unresolvedChunkIsRequeuedWhenTheChunksAroundItLoad() throws Exception {
        s = TestServer.start(dir, "");
        s.tick(40);
        // Only the four chunks under the island stay loaded, so no anchor can be read.
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++)
                if (x < -1 || x > 0 || z < -1 || z > 0) s.level.setChunkForced(x, z, false);
        // The slab -16..15 covers exactly chunks -1..0 on both axes, which are the four chunks
        // left loaded.
        s.fill(-16, 104, -16, 15, 104, 15, Blocks.STONE);
        s.tick(20);
        // With the surrounding chunks unloaded, the analysis cannot finish and sets no band, so
        // the ground stays dark.
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 0, 0), "insufficient data: no band yet");
        assertEquals(0, s.sky(0, 64, 0));

        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++)
                s.level.setChunkForced(x, z, true);
        // Forcing the ring back loads those chunks, and their loads must requeue the island's
        // chunks.
        s.tick(60);
        assertEquals(15, s.sky(0, 64, 0), "lit once the loads requeued the island's chunks");
    }

    @Test
    void unloadDropsAChunksBandsAndStopDropsAllState() throws Exception {
        s = TestServer.start(dir, "");
        s.tick(40);
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(40);
        // The assertion right after this expects the unload to have dropped the chunk's band map
        // already.
        s.level.setChunkForced(0, 0, false);
        assertNull(VirtualSkyBands.get(s.level, ChunkPos.asLong(0, 0)), "unloaded chunk keeps no bands");
        assertNotEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, -8, -8), "other chunks keep theirs");

        // These columns are only queued, not analysed, when the server stops.
        s.fill(-60, 104, -60, -30, 104, -30, Blocks.STONE);   // queued, not yet analysed
        s.server.stopServer();
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, -8, -8), "no band after stop");
        // With the config loaded again, a tick of the old level finds nothing queued.
        ModList.get().getMods().forEach(m -> m.getConfigs().forEach(c -> c.load(dir.resolve("serverconfig"))));
        s.level.tick();
        // A band at (-45, -45), inside the slab built just before the stop, would mean the queue
        // outlived the stop.
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, -45, -45), "queued columns were dropped");
        // The configs are unloaded again and s is cleared, so the @AfterEach does not stop the
        // server a second time.
        ModList.get().getMods().forEach(m -> m.getConfigs().forEach(c -> c.unload()));
        s = null;
    }
}
