package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's Block: a name, how much light it takes away, and its state. */
public class Block {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    private final String name;
    private final int lightBlock;
    private final BlockState defaultState;

    public Block(String name, int lightBlock) {
        this.name = name;
        this.lightBlock = lightBlock;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** 0 lets light through, 15 stops it, values between dim it. */
    public int getLightBlock() { return lightBlock; }

    public String getName() { return name; }
}
