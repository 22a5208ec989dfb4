/*
 * Registers the operator-only /vsky command tree. Its branches force or clear virtual sky bands
 * through VirtualSkyDebug, queue chunk reanalysis through ChunkAnalysisManager, or print
 * diagnostics for one block. Each branch works on the executing source's level. The forms that
 * take no position use the source's own position, rounded down to a block. Every branch returns a
 * count or a light level as its command result. The branches that change bands broadcast their
 * feedback, while the query keeps its lines private to the caller.
 */
package space.prirovio.virtualskylight.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;

import space.prirovio.virtualskylight.analysis.ChunkAnalysisManager;
import space.prirovio.virtualskylight.analysis.ColumnAnalyzer;
import space.prirovio.virtualskylight.analysis.SurfaceClassifier;
import space.prirovio.virtualskylight.config.VirtualSkylightConfig;
import space.prirovio.virtualskylight.lighting.VirtualSkyBands;
import space.prirovio.virtualskylight.lighting.VirtualSkyDebug;

public final class VskyCommand {
    private VskyCommand() {
    }

    /**
     * Arguments are nested with then(), so a box form only runs once all six integers x1, z1, x2,
     * z2, bottomY and topY are given in that order. Stopping after five arguments reaches a node
     * with no executes, and Brigadier reports the command as incomplete. The permission check sits
     * once at the root, so it covers every branch below it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("vsky")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("force")
                        .executes(ctx -> {
                            ServerLevel level = ctx.getSource().getLevel();
                            BlockPos p = BlockPos.containing(ctx.getSource().getPosition());
                            // The fixed 8 is the same radius the failure message quotes. The
                            // returned column count decides which message is sent and becomes the
                            // command result.
                            int n = VirtualSkyDebug.forceDetected(level, p, 8);
                            if (n == 0) {
                                // A zero count is reported as a failure. The text reads the live
                                // minimum_air_gap setting, so it always names the threshold
                                // currently in use.
                                ctx.getSource().sendFailure(Component.literal(
                                        "No detached overhead terrain with a >=" + VirtualSkylightConfig.MINIMUM_AIR_GAP.get() + "-block air gap found above any column within 8 blocks. Stand under the floating island."));
                            } else {
                                // Passing true also echoes the feedback to other operators, unlike
                                // the query output.
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Forced detected virtual sky bands on " + n + " columns around you"), true);
                            }
                            return n;
                        })
                        .then(Commands.argument("x1", IntegerArgumentType.integer()).then(Commands.argument("z1", IntegerArgumentType.integer())
                                .then(Commands.argument("x2", IntegerArgumentType.integer()).then(Commands.argument("z2", IntegerArgumentType.integer())
                                        .then(Commands.argument("bottomY", IntegerArgumentType.integer()).then(Commands.argument("topY", IntegerArgumentType.integer())
                                                .executes(ctx -> {
                                                    ServerLevel level = ctx.getSource().getLevel();
                                                    // The six integers are passed through exactly as
                                                    // typed. Nothing here reorders the corners, swaps
                                                    // bottomY and topY, or checks any range.
                                                    int n = VirtualSkyDebug.forceBand(level,
                                                            IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                                                            IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2"),
                                                            IntegerArgumentType.getInteger(ctx, "bottomY"), IntegerArgumentType.getInteger(ctx, "topY"));
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "Forced virtual sky band on " + n + " columns"), true);
                                                    return n;
                                                }))))))))
                .then(Commands.literal("clear")
                        .then(Commands.argument("x1", IntegerArgumentType.integer()).then(Commands.argument("z1", IntegerArgumentType.integer())
                                .then(Commands.argument("x2", IntegerArgumentType.integer()).then(Commands.argument("z2", IntegerArgumentType.integer())
                                        .then(Commands.argument("bottomY", IntegerArgumentType.integer()).then(Commands.argument("topY", IntegerArgumentType.integer())
                                                .executes(ctx -> {
                                                    ServerLevel level = ctx.getSource().getLevel();
                                                    // Mirrors the forced-band form with the same six
                                                    // integers in the same order. It reports and returns
                                                    // the column count from clearBand.
                                                    int n = VirtualSkyDebug.clearBand(level,
                                                            IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                                                            IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2"),
                                                            IntegerArgumentType.getInteger(ctx, "bottomY"), IntegerArgumentType.getInteger(ctx, "topY"));
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "Cleared virtual sky band on " + n + " columns"), true);
                                                    return n;
                                                }))))))))
                .then(Commands.literal("query")
                        .executes(ctx -> queryAt(ctx.getSource(), BlockPos.containing(ctx.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> queryAt(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                .then(Commands.literal("reanalyze")
                        .executes(ctx -> reanalyze(ctx.getSource(), 2))
                        .then(Commands.argument("chunkRadius", IntegerArgumentType.integer(0, 16))
                                .executes(ctx -> reanalyze(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "chunkRadius"))))));
    }

    /**
     * The radius comes from the optional argument, which Brigadier limits to 0..16, or defaults to
     * 2 when omitted. The number ChunkAnalysisManager reports as queued is echoed and returned, so
     * it can be captured as the command result.
     */
    private static int reanalyze(CommandSourceStack source, int chunkRadius) {
        ServerLevel level = source.getLevel();
        // Converting a block position to a ChunkPos floors each coordinate divided by 16. For
        // example, block x=-1 lands in chunk -1, not chunk 0.
        ChunkPos center = new ChunkPos(BlockPos.containing(source.getPosition()));
        int queued = ChunkAnalysisManager.queueReanalysis(level, center, chunkRadius);
        source.sendSuccess(() -> Component.literal(
                "Queued " + queued + " chunks for virtual skylight reanalysis"), true);
        return queued;
    }

    /**
     * Sends two lines. The first holds the live light values at pos. The second holds a freshly
     * computed column analysis beside the band and support currently stored for that column. The
     * method returns the raw skylight brightness.
     */
    private static int queryAt(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        boolean canSeeSky = level.canSeeSky(pos);
        boolean virtual = VirtualSkyBands.isVirtualSource(level, pos.getX(), pos.getY(), pos.getZ());
        // The arithmetic shift floors for negative coordinates. For example, x=-3 gives chunk -1,
        // and the low four bits used below give local column 13.
        LevelChunk chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        int lowestSource = chunk.getSkyLightSources().getLowestSourceY(
                SectionPos.sectionRelative(pos.getX()), SectionPos.sectionRelative(pos.getZ()));
        int skyDarken = level.getSkyDarken();
        // effSky subtracts the level's current sky darkening from raw skylight and clamps the
        // result at 0. For example, a raw value of 15 with skyDarken 11 shows as 4.
        source.sendSuccess(() -> Component.literal(String.format(
                "Light @ %s: rawSky=%d rawBlock=%d effSky=%d canSeeSky=%b virtualBand=%b lowestSourceY=%d skyDarken=%d",
                pos.toShortString(), sky, block, Math.max(0, sky - skyDarken), canSeeSky, virtual, lowestSource, skyDarken)), false);

        // Long.MIN_VALUE from either lookup means nothing is stored. It then prints as "none" for
        // the band and as nothing at all for support. For example, a band with bottom 60 and top
        // 100 is held as (100L << 32) | 60 and prints as 60..100.
        long band = VirtualSkyBands.getBand(level, pos.getX(), pos.getZ());
        long support = VirtualSkyBands.getSupport(level, pos.getX(), pos.getZ());
        // The candidate is recomputed from the chunk's current blocks rather than read from
        // storage. Its figures can therefore disagree with the stored band printed beside them.
        ColumnAnalyzer.Candidate c = ColumnAnalyzer.analyze(chunk, pos.getX() & 15, pos.getZ() & 15);
        String analysis;
        // A null candidate means the column has no qualifying air gap. In that case classification
        // and anchor counting are skipped.
        if (c == null) {
            analysis = "Column analysis: no qualifying air gap (no detached obstruction geometry)";
        } else {
            // Both the verdict and the anchor count are evaluated against the band limits of the
            // recomputed candidate, not the stored band.
            SurfaceClassifier.Result r = SurfaceClassifier.classify(level, pos.getX(), pos.getZ(), c.bandBottom(), c.bandTop());
            int anchors = SurfaceClassifier.countAnchors(level, pos.getX(), pos.getZ(), c.bandBottom(), c.bandTop());
            // Band: bottom in the low int, top in the high int. Support: ref in the high int, hop in the low int.
            analysis = String.format(
                    "Column analysis: surfaceY=%d obstructionBottom=%d airGap=%d roofThickness=%d anchors=%d verdict=%s activeBand=%s%s",
                    c.surfaceY(), c.obstructionBottom(), c.airGap(), c.roofThickness(), anchors, r,
                    band == Long.MIN_VALUE ? "none" : (int) band + ".." + (int) (band >> 32),
                    support == Long.MIN_VALUE ? "" : " ref=" + (int) (support >> 32) + " hop=" + (int) support);
        }
        String msg = analysis;
        // Like the first line, this is sent to the caller only, without the operator broadcast.
        source.sendSuccess(() -> Component.literal(msg), false);
        return sky;
    }
}
