/*
 * Drives /vsky force, clear, query and reanalyze through the dispatcher as an operator, and checks
 * the results, reply texts, bands and sky light. Replies collect in TestServer.replies, and
 * lastReply reads the newest one. query sends a light line and then a column line, so its light
 * line is the second to last.
 */
package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.world.level.block.Blocks;

import space.prirovio.virtualskylight.config.VirtualSkylightConfig;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/**
 * /vsky (J7-J12). Automatic analysis is off, so only the commands change bands; a 40x40 slab
 * floats 40 blocks over spawn.
 */
class VskyCommandTest {
    @TempDir Path dir;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        s = TestServer.start(dir, "[general]\nenabled = false\n");
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(1);
    }

    @AfterEach
    void stop() {
        s.server.stopServer();
    }

    private String lastReply() {
        // Throws IndexOutOfBoundsException if no reply has been sent.
        return s.replies.get(s.replies.size() - 1);
    }

    @Test
    void forceLightsTheDetectedBandsAroundTheSourceAndFailsAwayFromAnIsland() throws Exception {
        // Without arguments, force uses a radius of 8 around the source: (2 * 8 + 1)^2 = 289
        // columns. All of them lie under the slab, so each one has a candidate.
        assertEquals(289, s.command(0, 0, "vsky force"), "17x17 columns within 8 blocks");
        assertEquals("Forced detected virtual sky bands on 289 columns around you", lastReply());
        s.tick(1);
        // query returns the sky light at the position as its result, 15 here.
        assertEquals(15, s.command(0, 0, "vsky query 0 64 0"));
        assertTrue(s.replies.get(s.replies.size() - 2).contains("virtualBand=true"));

        // At (60, 60) nothing floats overhead, so no column has a candidate and no band is set.
        assertEquals(0, s.command(60, 60, "vsky force"));
        assertTrue(lastReply().startsWith("No detached overhead terrain with a >=32-block air gap"), lastReply());
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 60, 60));
    }

    @Test
    void forceRectangleSortsCornersAndBoundsAndKeepsInsideTheWorld() throws Exception {
        // Corners 5 5 and -5 -5 give 11 x 11 = 121 columns, and the bounds 100 64 are swapped to
        // 64..100.
        assertEquals(121, s.command(0, 0, "vsky force 5 5 -5 -5 100 64"));
        long expected = VirtualSkyBands.getBand(s.level, -5, -5);
        assertEquals(64, (int) expected);
        assertEquals(100, (int) (expected >> 32));
        assertEquals(expected, VirtualSkyBands.getBand(s.level, 5, 5));
        // Column (6, 5) lies just outside the rectangle.
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 6, 5));
        s.tick(1);
        assertEquals(15, s.sky(0, 64, 0));

        // The top of 400 is cut to the build limit minus one, 319, while the bottom of 300 stays.
        assertEquals(1, s.command(0, 0, "vsky force 30 30 30 30 400 300"));
        assertEquals(319, (int) (VirtualSkyBands.getBand(s.level, 30, 30) >> 32), "top kept at the build limit");
        // With both bounds above the world, the clamped bottom of 400 exceeds the top of 319, so
        // nothing is forced.
        assertEquals(0, s.command(0, 0, "vsky force 31 31 31 31 400 500"), "wholly above the world");
    }

    @Test
    void clearRemovesBandsThatMeetTheRangeAndTheirLight() throws Exception {
        s.command(0, 0, "vsky force -5 -5 5 5 64 100");
        s.tick(1);
        // The band 64..100 ends below 101, so the two ranges do not meet.
        assertEquals(0, s.command(0, 0, "vsky clear -5 -5 5 5 101 120"), "a range above the band does not meet it");
        // Swapped corners and bounds are sorted, and 80..90 meets the band on all 121 columns.
        assertEquals(121, s.command(0, 0, "vsky clear 5 5 -5 -5 90 80"));
        assertEquals("Cleared virtual sky band on 121 columns", lastReply());
        s.tick(1);
        assertEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 0, 0));
        // Clearing re-checks the old range, so the column falls back to the slab's shadow.
        assertEquals(0, s.sky(0, 64, 0), "back to the plain shadow");
        // Columns without a band are skipped and not counted.
        assertEquals(0, s.command(0, 0, "vsky clear 40 40 50 50 0 300"));
    }

    @Test
    void queryReportsLightAndColumnAnalysisAndRefusesUnloadedPositions() throws Exception {
        // With no position given, the command uses the source's block, (0, 64, 0).
        assertEquals(0, s.command(0, 0, "vsky query"), "spawn (0 64 0) lies in the slab's shadow");
        assertEquals("Light @ 0, 64, 0: rawSky=0 rawBlock=0 effSky=0 canSeeSky=false virtualBand=false lowestSourceY=105 skyDarken=0",
                s.replies.get(0));
        // The gap 64..103 holds 40 rows between the ground at 63 and the 1-block slab at 104.
        assertTrue(lastReply().startsWith("Column analysis: surfaceY=63 obstructionBottom=104 airGap=40 roofThickness=1"), lastReply());
        // The verdict is QUALIFIED but there is no active band, because automatic analysis is off
        // and nothing was forced.
        assertTrue(lastReply().endsWith("verdict=QUALIFIED activeBand=none"), lastReply());

        assertEquals(15, s.command(0, 0, "vsky query 60 64 60"));
        assertEquals("Column analysis: no qualifying air gap (no detached obstruction geometry)", lastReply());
        // x 5000 lies in an unloaded chunk, and the command refuses it with a syntax exception.
        assertThrows(CommandSyntaxException.class, () -> s.command(0, 0, "vsky query 5000 64 0"));
    }

    @Test
    void reanalyzeQueuesChunksForTheAnalysisTick() throws Exception {
        // Analysis is switched on only after the slab was placed, so only the chunks queued here
        // can pick the slab up.
        VirtualSkylightConfig.ENABLED.set(true);
        // A radius of 2 chunks gives 5 x 5 = 25 chunks.
        assertEquals(25, s.command(0, 0, "vsky reanalyze"), "default radius 2");
        assertEquals("Queued 25 chunks for virtual skylight reanalysis", lastReply());
        s.tick(20);
        assertEquals(15, s.sky(0, 64, 0), "the slab was built while analysis was off");
        assertEquals(1, s.command(0, 0, "vsky reanalyze 0"));
        // A radius of 17 is refused while the command is parsed.
        assertThrows(CommandSyntaxException.class, () -> s.command(0, 0, "vsky reanalyze 17"));
    }

    @Test
    void vskyNeedsGamemasterPermission() throws Exception {
        var dispatcher = s.server.getCommands().getDispatcher();
        // A source with permission level 1 cannot use the command, so dispatch fails and nothing
        // is replied.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("vsky reanalyze 0", s.source(1, 0, 0)));
        assertTrue(s.replies.isEmpty(), "nothing ran");
        // Permission level 2 is enough to run the command.
        assertEquals(1, dispatcher.execute("vsky reanalyze 0", s.source(2, 0, 0)));
    }
}
