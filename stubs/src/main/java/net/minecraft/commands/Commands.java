package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's Commands: the server's dispatcher with the host's own commands, stop and fill. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(MinecraftServer server) {
        dispatcher.register(literal("stop").requires(source -> source.hasPermission(LEVEL_OWNERS)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            server.halt(false);
            return 1;
        }));
        ArgumentType<BlockState> block = Commands::parseBlock;
        dispatcher.register(literal("fill").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("from", BlockPosArgument.blockPos()).then(argument("to", BlockPosArgument.blockPos())
                        .then(argument("block", block).executes(ctx -> fill(ctx.getSource(),
                                BlockPosArgument.getLoadedBlockPos(ctx, "from"), BlockPosArgument.getLoadedBlockPos(ctx, "to"),
                                ctx.getArgument("block", BlockState.class)))))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs one typed line (a leading '/' is optional); an error is sent to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /**
     * Only a bare block name up to the next space is read and its default state taken, whereas the
     * game's block argument also accepts [property=value] lists and NBT.
     */
    private static BlockState parseBlock(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Block block = Blocks.byName(reader.readUnquotedString());
        if (block == null) throw new CommandSyntaxException("Unknown block type at position " + start + ": " + reader.getString());
        return block.defaultBlockState();
    }

    /**
     * Unlike the game's fill, no limit is put on the number of blocks and there is no replace,
     * destroy, hollow, outline or keep mode, and the game reports zero filled by throwing a
     * command error rather than sending a failure.
     */
    private static int fill(CommandSourceStack source, BlockPos from, BlockPos to, BlockState state) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int count = 0;
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                    if (source.getLevel().setBlock(pos.set(x, y, z), state, 2)) count++;
        if (count == 0) {
            source.sendFailure(Component.literal("No blocks were filled"));
        } else {
            int filled = count;
            source.sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        }
        return count;
    }
}
