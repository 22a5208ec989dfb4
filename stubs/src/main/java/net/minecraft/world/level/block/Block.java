package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's Block: a name, how much light it takes away, and its two states (persistent or not). */
public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    private final String name;
    private final int lightBlock;
    private final BlockState[] states;

    public Block(String name, int lightBlock) {
        this.name = name;
        this.lightBlock = lightBlock;
        this.states = new BlockState[] {new BlockState(this, false), new BlockState(this, true)};
    }

    public BlockState defaultBlockState() { return states[0]; }

    public BlockState getState(boolean persistent) { return states[persistent ? 1 : 0]; }

    /** 0 lets light through, 15 stops it, values between dim it. */
    public int getLightBlock() { return lightBlock; }

    public String getName() { return name; }
}
