package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Stand-in for the game's BlockState: a block with its persistent flag, numbered for chunk storage. */
public final class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Block block;
    private final boolean persistent;
    private final int id;

    public BlockState(Block block, boolean persistent) {
        this.block = block;
        this.persistent = persistent;
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    public static BlockState byId(int id) { return BY_ID.get(id); }

    public int getId() { return id; }

    public Block getBlock() { return block; }

    public int getLightBlock(BlockGetter level, BlockPos pos) { return block.getLightBlock(); }

    public boolean isAir() { return block == Blocks.AIR; }

    public BlockState setValue(BooleanProperty property, boolean value) {
        if (property != BlockStateProperties.PERSISTENT) {
            throw new IllegalArgumentException("Cannot set property " + property + " on " + block.getName());
        }
        return block.getState(value);
    }

    @Override
    public String toString() { return block.getName() + (persistent ? "[persistent=true]" : ""); }
}
