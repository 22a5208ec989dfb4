package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's LevelChunkSection: 16x16x16 block states, stored as state numbers once not all air. */
public class LevelChunkSection {
    private byte[] states;
    private int nonAirCount;

    public boolean hasOnlyAir() { return nonAirCount == 0; }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : BlockState.byId(states[index(x, y, z)]);
    }

    /** Sets a state and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (old == state) return old;
        if (states == null) states = new byte[4096];
        states[index(x, y, z)] = (byte) state.getId();
        nonAirCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
