package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Stand-in for the game's BlockState: a block's one state, numbered for chunk storage. */
public final class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Block block;
    private final int id;

    public BlockState(Block block) {
        this.block = block;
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

    /** Only PERSISTENT is known; nothing decays here, so the state stays the same. */
    public BlockState setValue(BooleanProperty property, boolean value) {
        // Any block takes it and gets this state back, unlike the game, which returns the changed
        // state and throws for blocks without PERSISTENT.
        if (property != BlockStateProperties.PERSISTENT) {
            throw new IllegalArgumentException("Cannot set property " + property + " on " + block.getName());
        }
        return this;
    }
}
