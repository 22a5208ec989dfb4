package net.minecraft.world.level.block.state.properties;

/** Stand-in for the game's BlockStateProperties: the one property the mod sets. */
public final class BlockStateProperties {
    /** A persistent block is never removed by decay. */
    public static final BooleanProperty PERSISTENT = new BooleanProperty("persistent");

    private BlockStateProperties() {}
}
