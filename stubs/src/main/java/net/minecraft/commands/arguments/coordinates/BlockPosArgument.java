package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for the game's BlockPosArgument: three whole-number coordinates "x y z". */
public final class BlockPosArgument implements ArgumentType<BlockPos> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    /**
     * Only absolute whole numbers are read here, whereas the game also accepts relative ~ and
     * local ^ coordinates.
     */
    @Override
    public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        expectSpace(reader);
        int y = reader.readInt();
        expectSpace(reader);
        return new BlockPos(x, y, reader.readInt());
    }

    /** The position, refused when its chunk is not loaded or it lies outside the build height. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, BlockPos.class);
        ServerLevel level = context.getSource().getLevel();
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) throw new CommandSyntaxException("That position is not loaded");
        // Only height is checked here, whereas the game also refuses x or z beyond 30,000,000.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            throw new CommandSyntaxException("That position is out of this world");
        }
        return pos;
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates) at position " + reader.getCursor() + ": " + reader.getString());
        }
        reader.skip();
    }
}
