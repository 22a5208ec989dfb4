/*
 * Runs an in-game sky-light self-test as a tick-counted state machine. onServerStarted arms the
 * BUILD phase. Each onServerTick then counts a delay down and, when it expires, runs the current
 * phase, picks the next phase and sets a new delay. Build phases place stone, air, water and
 * foliage near the shared spawn and store, in fields, the coordinates that later check phases read
 * back. check and checkRange compare sky brightness against expected values, adding every result
 * to a log and each mismatch to a failure list. The last phase prints everything, reports PASS or
 * FAIL and halts the server.
 */
package space.prirovio.virtualskylight.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import space.prirovio.virtualskylight.VirtualSkylightMod;
import space.prirovio.virtualskylight.analysis.ColumnAnalyzer;
import space.prirovio.virtualskylight.analysis.SurfaceClassifier;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/**
 * Server-side end-to-end self-test enabled with -Dvsky.selftest=true. It builds test sites
 * near spawn, waits for lighting to settle, asserts sky-light levels, logs the result and
 * halts the server.
 *
 * <p>Scenarios: ground under a floating platform must auto-light; a sealed box and a carved
 * cavern must stay dark; further organic, plateau and stacked sites are checked; the platform
 * is then removed and everything must return to natural values.</p>
 */
public final class SelfTest {

    /**
     * Boolean.getBoolean is true only when the system property holds "true", ignoring case; it is
     * read once when the class loads.
     */
    public static final boolean ENABLED = Boolean.getBoolean("vsky.selftest");

    /**
     * Loops run from center-40 inclusive to center+40 exclusive, so the platform is 80x80 blocks.
     */
    private static final int PLATFORM_HALF = 40;
    /**
     * Also counted in the chunk-forcing reach, so growing it widens the forced area.
     */
    private static final int GAP = 40;

    /**
     * Phases advance in declaration order; IDLE and DONE make onServerTick return at once.
     */
    private enum Phase { IDLE, BUILD, CHECK_AUTO, BUILD_ORGANIC, CHECK_ORGANIC, REMOVE_ISLAND, CHECK_REMOVED, DONE }
    private Phase phase = Phase.IDLE;
    /**
     * Pre-decremented on each tick, so a value of 20 runs the phase on the 20th tick after it is
     * set.
     */
    private int wait;
    /**
     * Heightmap samples here are MOTION_BLOCKING values, the y just above the highest
     * motion-blocking block, so groundAirY is the first air position above the ground.
     */
    private int cx, cz, groundAirY, deepShadowAirY, platformY, boxBaseY, caveMidY;
    // Organic site (x = cx + 300).
    private int ox, oz, oBaseY, oGroundCenterY, oGroundWestY, oGroundClusterY, oStalGroundY, pondSurfaceY;
    /**
     * Position of the first tree's lowest log, which test W samples beside the trunk.
     */
    private int oTreeX, oTreeY, oTreeZ;
    // Plateau site.
    private int pGrade, pz0;
    // Stacked site.
    private int sGroundY, sMidY;
    /**
     * Subset of the log lines whose checks missed, reprinted as errors at the end.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Every info message and check line in order, replayed in full when the run ends.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Only arms the machine; the first build runs 20 ticks later.
     */
    public void onServerStarted(MinecraftServer server) {
        VirtualSkylightMod.LOGGER.info("VSKY-SELFTEST starting (automatic classifier mode)");
        phase = Phase.BUILD;
        wait = 20;
    }

    public void onServerTick(MinecraftServer server) {
        if (phase == Phase.IDLE || phase == Phase.DONE) return;
        // While the countdown is positive, nothing else happens this tick.
        if (--wait > 0) return;
        // All sites and checks use the overworld only.
        ServerLevel level = server.overworld();

        switch (phase) {
            case BUILD -> {
                // Every main-site coordinate is an offset from the shared spawn column.
                BlockPos spawn = level.getSharedSpawnPos();
                cx = spawn.getX();
                cz = spawn.getZ();

                // Keep the whole site loaded.
                int reach = PLATFORM_HALF + GAP + 56;
                // The reach is 40 + 40 + 56 = 136 blocks, and >> 4 floors to chunk coordinates,
                // also for negatives; for cx = 0 the forced chunks run from -9 to 8.
                for (int chX = (cx - reach) >> 4; chX <= (cx + reach) >> 4; chX++) {
                    for (int chZ = (cz - reach) >> 4; chZ <= (cz + reach) >> 4; chZ++) {
                        level.setChunkForced(chX, chZ, true);
                    }
                }

                // Highest surface within the platform footprint; the platform sits GAP above it.
                int surfaceMax = Integer.MIN_VALUE;
                // Scans all 6400 footprint columns so the platform clears even the tallest one.
                for (int x = cx - PLATFORM_HALF; x < cx + PLATFORM_HALF; x++) {
                    for (int z = cz - PLATFORM_HALF; z < cz + PLATFORM_HALF; z++) {
                        surfaceMax = Math.max(surfaceMax,
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                    }
                }

                groundAirY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
                // Ground well inside the platform's shadow.
                deepShadowAirY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx + 24, cz + 24);
                // One below the heightmap is the top solid block at the box's center column, so
                // the box's bottom layer replaces that block.
                boxBaseY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz + 15) - 1;
                // For example, surfaceMax 70 puts the platform at y 110, so the gap below it is at
                // least 40 in every column.
                platformY = surfaceMax + GAP;
                info("site center=(%d,%d) groundAirY=%d platformY=%d".formatted(cx, cz, groundAirY, platformY));

                BlockState stone = Blocks.STONE.defaultBlockState();
                BlockState air = Blocks.AIR.defaultBlockState();
                // A single mutable position is reused for every setBlock. The flags send the
                // change to clients without notifying neighbors.
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

                // 1) Platform GAP above the surface: open sky on top, shadow below.
                for (int x = cx - PLATFORM_HALF; x < cx + PLATFORM_HALF; x++)
                    for (int z = cz - PLATFORM_HALF; z < cz + PLATFORM_HALF; z++)
                        level.setBlock(pos.set(x, platformY, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);

                // 2) Sealed box 12-18 blocks to +z: 7x7x5 stone with a 5x5x3 air cavity.
                for (int x = cx - 3; x <= cx + 3; x++)
                    for (int z = cz + 12; z <= cz + 18; z++)
                        for (int y = boxBaseY; y <= boxBaseY + 4; y++)
                            level.setBlock(pos.set(x, y, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Hollowed after the shell is placed, leaving a one-block stone wall on every
                // side, plus floor and roof.
                for (int x = cx - 2; x <= cx + 2; x++)
                    for (int z = cz + 13; z <= cz + 17; z++)
                        for (int y = boxBaseY + 1; y <= boxBaseY + 3; y++)
                            level.setBlock(pos.set(x, y, z), air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);

                // 3) Carved 25x25x34 cavern 8 blocks below the surface, 30 blocks beyond the platform edge on -z.
                int caveCx = cx;
                // The cavern spans z from cz-82 to cz-58.
                int caveCz = cz - PLATFORM_HALF - 30;
                // Taking the minimum keeps the roof at least 8 blocks below every column in the
                // 25x25 footprint.
                int caveSurfaceMin = Integer.MAX_VALUE;
                for (int x = caveCx - 12; x <= caveCx + 12; x++)
                    for (int z = caveCz - 12; z <= caveCz + 12; z++)
                        caveSurfaceMin = Math.min(caveSurfaceMin,
                            level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
                // Bottom is 33 below top, so 34 layers. For example, a minimum of 64 gives top 56,
                // bottom 23 and caveMidY 39.
                int caveTop = caveSurfaceMin - 8;
                int caveBottom = caveTop - 33;
                caveMidY = (caveTop + caveBottom) / 2;
                for (int x = caveCx - 12; x <= caveCx + 12; x++)
                    for (int z = caveCz - 12; z <= caveCz + 12; z++)
                        for (int y = caveBottom; y <= caveTop; y++)
                            level.setBlock(pos.set(x, y, z), air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                info("box base=%d, cave y=[%d..%d] at (%d,%d)".formatted(boxBaseY, caveBottom, caveTop, caveCx, caveCz));

                phase = Phase.CHECK_AUTO;
                // 800 ticks pass before the checks read light.
                wait = 800;
            }
            case CHECK_AUTO -> {
                check(level, "A: ground center auto-lit under island", cx, groundAirY, cz, 15);
                check(level, "B: deep-shadow ground auto-lit", cx + 24, deepShadowAirY, cz + 24, 15);
                // The midpoint of the gap; groundAirY 64 and platformY 110 give y 87.
                check(level, "C: mid-gap auto-lit", cx, (groundAirY + platformY) / 2, cz, 15);
                check(level, "D: sky above island unchanged", cx, platformY + 2, cz, 15);
                // The platform block is solid stone, so 0 is expected there.
                check(level, "E: island block itself dark", cx, platformY, cz, 0);
                // boxBaseY+2 is the middle cavity layer at the box's center column cz+15.
                check(level, "F: sealed box interior dark", cx, boxBaseY + 2, cz + 15, 0);
                // The roof layer is boxBaseY+4, so boxBaseY+5 is the air directly on top of it.
                check(level, "G: box roof air lit (exterior sub-surface)", cx, boxBaseY + 5, cz + 15, 15);
                // Recomputes the cavern center as (cx, cz - PLATFORM_HALF - 30), matching caveCx
                // and caveCz in BUILD.
                check(level, "H: carved cavern stays dark (cave rejection)", cx, caveMidY, cz - PLATFORM_HALF - 30, 0);

                phase = Phase.BUILD_ORGANIC;
                wait = 20;
            }
            case BUILD_ORGANIC -> {
                buildOrganicSite(level);
                phase = Phase.CHECK_ORGANIC;
                // The organic, plateau and stacked sites are all built in one tick, then 1200
                // ticks pass before they are checked.
                wait = 1200;
            }
            case CHECK_ORGANIC -> {
                // Ground under the island center and near the west ridge.
                check(level, "N: ground under organic island center", ox, oGroundCenterY, oz, 15);
                // Still under the main island, whose x radius is 22, and 14 blocks east of the
                // ridge's nearest face at ox-36.
                check(level, "O: anchor-starved ground near ridge (continuity)", ox - 16, oGroundWestY, oz, 15);
                // Ground under the long stalactite keeps some shade.
                checkRange(level, "P: deep stalactite column keeps local shade", ox - 5, oStalGroundY, oz, 6, 14);
                // Mid-air under the island.
                check(level, "Q: mid-gap under organic island", ox, (oGroundCenterY + oBaseY) / 2, oz, 15);
                // Island interior stays dark.
                check(level, "R: island core interior dark", ox, oBaseY - 4, oz, 0);
                // 20 blocks above the base is open sky.
                check(level, "S: sky above organic island", ox, oBaseY + 20, oz, 15);
                // Logs the pond column's band and classifier state next to the T and U results.
                diagnoseColumn(level, "U-col", ox + 12, oz);
                // pondSurfaceY+1 equals the pre-build heightmap y, the air just above the top
                // water layer.
                check(level, "T: air above pond surface under island", ox + 12, pondSurfaceY + 1, oz, 15);
                // Sky light 15 in the air above, less one for each of the three water blocks down
                // to this point, gives 12.
                check(level, "U: pond bottom water attenuates vanilla-style", ox + 12, pondSurfaceY - 2, oz, 12);
                check(level, "V: ground under cluster island", ox + 30, oGroundClusterY, oz + 8, 15);
                // Island top under the first tree's leaf canopy stays shaded.
                checkRange(level, "W: island-top under tree canopy keeps shade", oTreeX + 1, oTreeY, oTreeZ, 0, 14);
                // Dumps the same columns that tests X and Y sample, before those checks run.
                diagnoseColumn(level, "X-col", cx, pz0 + 17);
                diagnoseColumn(level, "Y-col", cx + 14, pz0 + 18);
                // Cavern fully enclosed in the plateau stays dark.
                check(level, "X: sealed cavern in plateau stays dark (LOS anchors)", cx, pGrade + 18, pz0 + 17, 0);
                // At-grade gallery 18 blocks in from its open end stays shaded.
                checkRange(level, "Y: at-grade gallery 18 deep stays shaded (roof cap)", cx + 14, pGrade + 2, pz0 + 18, 0, 4);
                // Ground under both stacked islands is lit.
                check(level, "Z: ground under stacked islands lit (multi-gap)", cx + 300, sGroundY, cz + 300, 15);
                // Air between the stacked islands keeps vanilla shade.
                checkRange(level, "AA: between stacked islands keeps vanilla shade", cx + 300, sMidY, cz + 300, 0, 4);
                phase = Phase.REMOVE_ISLAND;
                wait = 20;
            }
            // Clears only the main platform layer; the box, cavern and the other sites stay in
            // place.
            case REMOVE_ISLAND -> {
                info("removing island (plan test 11, automatic deactivation)");
                BlockState air = Blocks.AIR.defaultBlockState();
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (int x = cx - PLATFORM_HALF; x < cx + PLATFORM_HALF; x++)
                    for (int z = cz - PLATFORM_HALF; z < cz + PLATFORM_HALF; z++)
                        level.setBlock(pos.set(x, platformY, z), air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                phase = Phase.CHECK_REMOVED;
                // Another 800 ticks for light to settle before the final checks.
                wait = 800;
            }
            case CHECK_REMOVED -> {
                // groundAirY was sampled before anything was built, and nothing else was placed at
                // (cx, cz).
                check(level, "I: ground direct-sky after removal", cx, groundAirY, cz, 15);
                check(level, "J: former island layer direct-sky", cx, platformY, cz, 15);
                check(level, "K: box interior still dark", cx, boxBaseY + 2, cz + 15, 0);
                check(level, "L: box roof still lit", cx, boxBaseY + 5, cz + 15, 15);
                check(level, "M: cavern still dark", cx, caveMidY, cz - PLATFORM_HALF - 30, 0);

                // Set before halting so that any further ticks return early.
                phase = Phase.DONE;
                // info messages were already printed once, but check lines were only stored, so
                // they appear here first.
                for (String line : log) VirtualSkylightMod.LOGGER.info("VSKY-SELFTEST {}", line);
                if (failures.isEmpty()) {
                    VirtualSkylightMod.LOGGER.info("VSKY-SELFTEST RESULT: PASS");
                } else {
                    VirtualSkylightMod.LOGGER.error("VSKY-SELFTEST RESULT: FAIL ({} failures)", failures.size());
                    for (String f : failures) VirtualSkylightMod.LOGGER.error("VSKY-SELFTEST FAILED {}", f);
                }
                // false does not block the tick on the shutdown completing.
                server.halt(false);
            }
            default -> { }
        }
    }

    /**
     * Organic site 300 blocks +x of the main site: noise-bottomed main island, a small cluster
     * island, stalactites, trees, a stone ridge and a pond under the island; then the plateau
     * and stacked sites.
     */
    private void buildOrganicSite(ServerLevel level) {
        // ox and oz are the main island's center, 300 blocks east of the spawn site.
        ox = cx + 300;
        oz = cz;
        for (int chX = (ox - 120) >> 4; chX <= (ox + 120) >> 4; chX++)
            for (int chZ = (oz - 120) >> 4; chZ <= (oz + 120) >> 4; chZ++)
                level.setChunkForced(chX, chZ, true);

        // Island base sits 55 above the highest surface in its footprint.
        int footprintMax = Integer.MIN_VALUE;
        // The 91x61 footprint covers both islands: the main one spans ox±22, oz±16, and the
        // cluster spans ox+20 to ox+40, oz-8 to oz+24.
        for (int x = ox - 45; x <= ox + 45; x++)
            for (int z = oz - 30; z <= oz + 30; z++)
                footprintMax = Math.max(footprintMax, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));

        // Ground heights are sampled before anything is built here, so later checks refer to
        // untouched terrain.
        oGroundCenterY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ox, oz);
        oGroundWestY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ox - 16, oz);
        oGroundClusterY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ox + 30, oz + 8);
        oStalGroundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ox - 5, oz);
        int pondGroundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ox + 12, oz);

        // For example, footprintMax 80 puts the base at 135 and the cluster island 20 higher, at
        // 155.
        oBaseY = footprintMax + 55;
        info("organic site center=(%d,%d) baseY=%d groundCenter=%d".formatted(ox, oz, oBaseY, oGroundCenterY));

        // A fixed seed makes the layout repeatable. Both blobs, then the stalactites, draw from
        // this one Random in order, so reordering these calls changes the shapes.
        Random rand = new Random(20260813L);
        buildIslandBlob(level, ox, oz, oBaseY, 22, 16, 12, rand);       // organic main island
        buildIslandBlob(level, ox + 30, oz + 8, oBaseY + 20, 10, 8, 8, rand); // cluster island

        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Short stalactites hanging from the island bottom.
        for (int s = 0; s < 5; s++) {
            // The offsets run from -10 to 10 in x and from -7 to 7 in z, inside the main island's
            // 22x16 radii.
            int sx = ox + rand.nextInt(21) - 10;
            int sz = oz + rand.nextInt(15) - 7;
            int bottom = islandBottomAt(level, sx, sz);
            // The bound is re-evaluated on every pass with a fresh nextInt(4), so each stalactite
            // gets at least 3 and at most 6 blocks.
            for (int y = bottom - 1; y >= bottom - 3 - rand.nextInt(4); y--)
                level.setBlock(pos.set(sx, y, sz), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // One long stalactite reaching down to 20 blocks above the ground (test P).
        int deepBottom = islandBottomAt(level, ox - 5, oz);
        // Fills down to oStalGroundY+20 inclusive, so the tip sits exactly 20 above the pre-build
        // ground; if the island bottom is already below that, nothing is placed.
        for (int y = deepBottom - 1; y >= oStalGroundY + 20; y--)
            level.setBlock(pos.set(ox - 5, y, oz), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);

        // Oak trees on the island top with persistent leaves; the first one is sampled by test W.
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        // Persistent leaves are not removed by vanilla leaf decay, so the canopy's shade stays in
        // place during the wait.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
        // Offsets from the island center, spaced so that no two 5x5 canopies overlap.
        int[][] trees = { {2, 2}, {-6, 4}, {5, -6} };
        for (int t = 0; t < trees.length; t++) {
            int tx = ox + trees[t][0];
            int tz = oz + trees[t][1];
            // Sampled after the blobs exist, so top is the air just above the island's grass at
            // that column.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, tx, tz);
            for (int y = top; y < top + 5; y++)
                level.setBlock(pos.set(tx, y, tz), log, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            // Two 5x5 leaf layers around the upper two logs.
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (int y = top + 3; y <= top + 4; y++) {
                        // The trunk column is skipped, so leaves do not overwrite the logs at top+3
                        // and top+4.
                        if (dx == 0 && dz == 0) continue;
                        level.setBlock(pos.set(tx + dx, y, tz + dz), leaves,
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
            // A 3x3 cap one layer above the top log, covering the trunk.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(pos.set(tx + dx, top + 5, tz + dz), leaves,
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            if (t == 0) { oTreeX = tx; oTreeY = top; oTreeZ = tz; }
        }

        // Stone ridge, 15 wide and 25 tall above the ground, west of the island.
        for (int x = ox - 50; x <= ox - 36; x++)
            for (int z = oz - 24; z <= oz + 24; z++) {
                // Sampled per column, so the ridge follows the terrain and stands 25 above each
                // column's own ground.
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                for (int y = ground; y < ground + 25; y++)
                    level.setBlock(pos.set(x, y, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }

        // Stone-rimmed pond 8-16 blocks +x of the center, under the island.
        BlockState water = Blocks.WATER.defaultBlockState();
        // pondSurfaceY is the old top solid block. The pond fills four layers down to
        // pondGroundY-4: a stone floor, then three water layers.
        pondSurfaceY = pondGroundY - 1;
        for (int x = ox + 8; x <= ox + 16; x++)
            for (int z = oz - 4; z <= oz + 4; z++) {
                // The outer ring of the 9x9 area is stone, leaving 7x7 water inside.
                boolean rim = x == ox + 8 || x == ox + 16 || z == oz - 4 || z == oz + 4;
                for (int y = pondGroundY - 4; y <= pondSurfaceY; y++)
                    level.setBlock(pos.set(x, y, z), rim || y == pondGroundY - 4 ? stone : water,
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }

        info("organic site built: pondSurfaceY=%d stalactite tip=%d treeSample=(%d,%d,%d)"
            .formatted(pondSurfaceY, oStalGroundY + 20, oTreeX, oTreeY, oTreeZ));

        // Both run in the same tick as the organic build, and CHECK_ORGANIC tests all three sites.
        buildPlateauSite(level);
        buildStackedSite(level);
    }

    /** 36x36 stone plateau up to grade+70 with a sealed cavern and an at-grade gallery. */
    private void buildPlateauSite(ServerLevel level) {
        // The footprint spans x from cx-18 to cx+17 and z from pz0 to pz0+35.
        int px = cx - 18;
        pz0 = cz + 300;
        for (int chX = (px - 100) >> 4; chX <= (px + 140) >> 4; chX++)
            for (int chZ = (pz0 - 100) >> 4; chZ <= (pz0 + 140) >> 4; chZ++)
                level.setChunkForced(chX, chZ, true);

        // Grade is the highest surface in the plateau footprint.
        int grade = Integer.MIN_VALUE;
        for (int x = px; x < px + 36; x++)
            for (int z = pz0; z < pz0 + 36; z++)
                grade = Math.max(grade, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        // Stored for the X and Y checks, which sample at grade-relative heights.
        pGrade = grade;

        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = px; x < px + 36; x++)
            for (int z = pz0; z < pz0 + 36; z++) {
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Starting at top-1 replaces each column's top solid block and fills up to
                // grade+69, so the plateau is flat-topped and solid from ground to summit.
                for (int y = top - 1; y < grade + 70; y++)
                    level.setBlock(pos.set(x, y, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }

        // Sealed cavern: roof at grade+34 (35 below the top), enclosed by rock on all sides.
        for (int x = cx - 10; x <= cx + 9; x++)
            for (int z = pz0 + 8; z <= pz0 + 27; z++)
                for (int y = grade + 2; y <= grade + 34; y++)
                    level.setBlock(pos.set(x, y, z), air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // At-grade gallery, 5 wide, open at the plateau's low-z face and 21 blocks deep.
        for (int x = cx + 12; x <= cx + 16; x++)
            for (int z = pz0; z <= pz0 + 20; z++)
                for (int y = grade + 1; y <= grade + 33; y++)
                    level.setBlock(pos.set(x, y, z), air, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // The cavern keeps 8 blocks of rock on its x and z sides and 35 above. The gallery's only
        // opening is at z = pz0, with a single-block wall at x = cx+17.
        info("plateau site: grade=%d top=%d cavern y=[%d..%d] gallery to z=%d"
            .formatted(grade, grade + 70, grade + 2, grade + 34, pz0 + 20));
    }

    /** Two stacked 30x30 single-layer stone slabs, 40 blocks apart. */
    private void buildStackedSite(ServerLevel level) {
        int sx = cx + 300;
        // The stacked site sits 300 blocks from the main site in both x and z, apart from the
        // organic and plateau sites.
        int sz = cz + 300;
        for (int chX = (sx - 120) >> 4; chX <= (sx + 120) >> 4; chX++)
            for (int chZ = (sz - 120) >> 4; chZ <= (sz + 120) >> 4; chZ++)
                level.setChunkForced(chX, chZ, true);

        int grade = Integer.MIN_VALUE;
        for (int x = sx - 15; x < sx + 15; x++)
            for (int z = sz - 15; z < sz + 15; z++)
                grade = Math.max(grade, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
        // Ground at the slab center, sampled before the slabs are placed; test Z reads it.
        sGroundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, sx, sz);
        // For example, grade 70 gives a lower slab at 115, an upper slab at 155 and sMidY 135.
        int lower = grade + 45;
        int upper = lower + 40;
        sMidY = lower + 20;
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = sx - 15; x < sx + 15; x++)
            for (int z = sz - 15; z < sz + 15; z++) {
                level.setBlock(pos.set(x, lower, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                level.setBlock(pos.set(x, upper, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        info("stacked site: ground=%d lower=%d upper=%d".formatted(sGroundY, lower, upper));
    }

    /**
     * Shapes an elliptical island one column at a time. d is the column's normalized distance from
     * the center, and f = 1 - d shrinks from 1 at the center to 0 at the rim. At the center with
     * maxTaper 12, stone runs from baseY-12 (or -13) to baseY+2 with grass at baseY+3. At the rim,
     * stone is at baseY (or down to baseY-1) with grass at baseY+1. Each column inside the ellipse
     * draws one nextInt(2), in dx-then-dz order.
     */
    private void buildIslandBlob(ServerLevel level, int centerX, int centerZ, int baseY,
                                 int radiusX, int radiusZ, int maxTaper, Random rand) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                double d = Math.sqrt((dx * dx) / (double) (radiusX * radiusX)
                    + (dz * dz) / (double) (radiusZ * radiusZ));
                // Columns with d > 1 lie outside the ellipse and are skipped.
                if (d > 1.0) continue;
                double f = 1 - d;
                // Elliptical profile: up to 3 blocks above the base, a randomly
                // jittered taper below it.
                int topT = 1 + (int) Math.round(2.0 * f);
                int botT = (int) Math.round(maxTaper * Math.pow(f, 1.5)) + rand.nextInt(2);
                int x = centerX + dx;
                int z = centerZ + dz;
                for (int y = baseY - botT; y < baseY + topT; y++)
                    level.setBlock(pos.set(x, y, z), stone, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                level.setBlock(pos.set(x, baseY + topT, z), grass, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** Lowest solid y of the first solid run below oBaseY + 5. */
    private int islandBottomAt(ServerLevel level, int x, int z) {
        // Starts at oBaseY+5, above the blobs' highest grass at oBaseY+3, and both walks stop at
        // oBaseY-40. For a column of stone from base-12 up to grass at base+3, the first walk
        // stops on the grass and the second ends at base-12. An all-air column returns oBaseY-40.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = oBaseY + 5;
        // Walk down through the air above the blob, then to the bottom of that solid run.
        while (y > oBaseY - 40 && level.getBlockState(pos.set(x, y, z)).isAir()) y--;
        while (y > oBaseY - 40 && !level.getBlockState(pos.set(x, y - 1, z)).isAir()) y--;
        return y;
    }

    /** Diagnostic dump of one column's band/support/candidate-decision state. */
    private void diagnoseColumn(ServerLevel level, String name, int x, int z) {
        // Long.MIN_VALUE marks no band. Otherwise the low 32 bits hold the bottom and the high 32
        // bits the top.
        long band = VirtualSkyBands.getBand(level, x, z);
        // Same sentinel; the high half is read as ref and the low half as hop.
        long support = VirtualSkyBands.getSupport(level, x, z);
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        // x & 15 and z & 15 give chunk-local coordinates; a null result means no candidate band.
        ColumnAnalyzer.Candidate c = ColumnAnalyzer.analyze(chunk, x & 15, z & 15);
        String cand = c == null ? "none" :
            "band=%d..%d gap=%d roof=%d verdict=%s anchors=%d".formatted(
                c.bandBottom(), c.bandTop(), c.airGap(), c.roofThickness(),
                SurfaceClassifier.classify(level, x, z, c.bandBottom(), c.bandTop()),
                SurfaceClassifier.countAnchors(level, x, z, c.bandBottom(), c.bandTop()));
        info("%s (%d,%d): activeBand=%s support=%s candidate[%s]".formatted(name, x, z,
            band == Long.MIN_VALUE ? "none" : (int) band + ".." + (int) (band >> 32),
            support == Long.MIN_VALUE ? "none" : "ref=" + (int) (support >> 32) + " hop=" + (int) support,
            cand));
    }

    private void checkRange(Level level, String name, int x, int y, int z, int min, int max) {
        // The loaded flag is read before brightness, and an unloaded chunk always counts as a
        // failure, whatever value comes back.
        boolean loaded = level.hasChunk(x >> 4, z >> 4);
        int actual = level.getBrightness(LightLayer.SKY, new BlockPos(x, y, z));
        String line = "%s: expected [%d..%d] got %d at (%d,%d,%d)%s"
            .formatted(name, min, max, actual, x, y, z, loaded ? "" : " [CHUNK NOT LOADED]");
        log.add(line);
        // Both bounds are inclusive, so [0..4] accepts 0, 4 and everything in between.
        if (actual < min || actual > max || !loaded) failures.add(line);
    }

    private void check(Level level, String name, int x, int y, int z, int expected) {
        boolean loaded = level.hasChunk(x >> 4, z >> 4);
        int actual = level.getBrightness(LightLayer.SKY, new BlockPos(x, y, z));
        String line = "%s: expected %d got %d at (%d,%d,%d)%s"
            .formatted(name, expected, actual, x, y, z, loaded ? "" : " [CHUNK NOT LOADED]");
        log.add(line);
        // Needs an exact match; an unloaded chunk fails even if the value happens to match.
        if (actual != expected || !loaded) failures.add(line);
    }

    /**
     * Prints at once and also stores the message, so it appears again in the final replay.
     */
    private void info(String message) {
        VirtualSkylightMod.LOGGER.info("VSKY-SELFTEST {}", message);
        log.add(message);
    }
}
