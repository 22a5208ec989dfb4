package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import space.prirovio.virtualskylight.analysis.ChunkAnalysisManager;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/** The sky-light engine hooks (J6); automatic analysis is off, so only the bands set here exist. */
class SkyLightEngineMixinTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach
    void stop() {
        s.server.stopServer();
    }

    @Test
    void bandCellsAreSkySourcesAndAClearedBandGoesBackToPlainSkyLight() throws Exception {
        s = TestServer.start(dir, "[general]\nenabled = false\n");
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(1);
        int plain = s.sky(0, 64, 0);
        assertEquals(0, plain, "the middle of a 40x40 shadow");

        VirtualSkyBands.setBand(s.level, 0, 0, 64, 103);
        ChunkAnalysisManager.sweepColumn(s.level, 0, 0, 64, 103);
        s.tick(1);
        assertEquals(15, s.sky(0, 64, 0));
        assertEquals(14, s.sky(1, 64, 0), "a band cell lights its neighbours");

        // One check in the column is enough: the pre-pass clears the whole deactivated range.
        VirtualSkyBands.markDeactivated(s.level, 0, 0, 64, 103);
        VirtualSkyBands.setBand(s.level, 0, 0, VirtualSkyBands.NONE, VirtualSkyBands.NONE);
        s.level.getChunkSource().getLightEngine().checkBlock(new BlockPos(0, 103, 0));
        s.tick(1);
        assertEquals(plain, s.sky(0, 64, 0));
        assertEquals(plain, s.sky(1, 64, 0));
    }

    @Test
    void bandsAreLitWhenAChunksLightSourcesArePropagated() throws Exception {
        s = TestServer.start(dir, "[general]\nenabled = false\n");
        // A band inside the stone of a chunk that is not loaded yet: only the propagate-in hook lights it.
        VirtualSkyBands.setBand(s.level, 200, 200, 40, 50);
        s.level.getChunk(200 >> 4, 200 >> 4);
        assertEquals(15, s.sky(200, 45, 200));
        assertEquals(0, s.sky(201, 45, 200), "stone beside the band stays dark");
    }
}
