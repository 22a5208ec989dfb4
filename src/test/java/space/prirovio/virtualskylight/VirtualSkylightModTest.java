/*
 * Checks that the mod loads and registers /vsky, and that it fills the world's serverconfig file
 * with commented defaults. It also checks that config values are read each time they are used, so
 * changes made while the server runs take effect at once.
 */
package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;

import space.prirovio.virtualskylight.analysis.ColumnAnalyzer;
import space.prirovio.virtualskylight.config.VirtualSkylightConfig;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/** Loading (J1) and the server config (J2). */
class VirtualSkylightModTest {
    @TempDir Path dir;
    TestServer s;

    @AfterEach
    void stop() {
        s.server.stopServer();
    }

    @Test
    void modLoadsWithItsConfigAndCommand() throws Exception {
        // start writes an empty config file under the nested world folder. The asserts below find
        // the defaults and comments the mod wrote into that same file.
        s = TestServer.start(dir.resolve("world"), "");
        assertTrue(ModList.get().isLoaded(VirtualSkylightMod.MOD_ID));
        String toml = Files.readString(dir.resolve("world/serverconfig/virtualskylight-server.toml"));
        assertTrue(toml.contains("minimum_air_gap = 32"), toml);
        assertTrue(toml.contains("# Master switch for automatic virtual skylight analysis."), toml);
        // vsky reanalyze 0 queues one chunk, so a result of 1 shows that the command is
        // registered.
        assertEquals(1, s.command(0, 0, "vsky reanalyze 0"));
    }

    @Test
    void configValuesAreReadOnUseAndADisabledDimensionIsSkipped() throws Exception {
        s = TestServer.start(dir, "[dimensions]\noverworld = false\n");
        assertTrue(VirtualSkylightConfig.ENABLED.get());
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(40);
        // ChunkPos.asLong(0, 0) is 0, so this checks that chunk (0, 0) has no band map.
        assertNull(VirtualSkyBands.get(s.level, 0), "overworld switched off in the file");

        // The switch is set at run time. The slab is then removed and rebuilt so that its columns
        // are queued again as block changes.
        VirtualSkylightConfig.DIM_OVERWORLD.set(true);
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.AIR);
        s.fill(-20, 104, -20, 19, 104, 19, Blocks.STONE);
        s.tick(40);
        assertNotEquals(Long.MIN_VALUE, VirtualSkyBands.getBand(s.level, 0, 0), "switched on without a restart");

        VirtualSkylightConfig.MINIMUM_AIR_GAP.set(41);
        // The slab's gap runs from 64 to 103, 40 rows, which is now one short of the minimum.
        assertNull(ColumnAnalyzer.analyze(s.level.getChunk(0, 0), 0, 0), "a 40-block gap is now too thin");
        VirtualSkylightConfig.ENABLED.set(false);
        // With the dimension switched on, turning off the master switch alone makes levelEnabled
        // false.
        assertFalse(VirtualSkylightConfig.levelEnabled(s.level), "master switch");
    }
}
