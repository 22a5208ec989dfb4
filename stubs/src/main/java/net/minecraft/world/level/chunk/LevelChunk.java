package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Stand-in for the game's LevelChunk: a loaded chunk of a level, generated flat (stone up to
 * y 62, grass block at y 63). Block changes update the column and re-check its light.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinBuildHeight(), level.getMaxBuildHeight() - level.getMinBuildHeight());
        this.level = level;
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int y = minBuildHeight; y <= 63; y++) {
            LevelChunkSection section = sections[getSectionIndex(y)];
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    section.setBlockState(x, y & 15, z, y == 63 ? grass : stone);
        }
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++)
                updateColumn(x, z);
    }

    /**
     * Sets a block; returns the state it replaced, or null when nothing changed. The light of
     * the block, and of the cells whose sky source status changed with it, is queued for a check.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (y < minBuildHeight || y >= getMaxBuildHeight()) return null;
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        int oldSource = skyLightSources.getLowestSourceY(x, z);
        if (y + 1 >= Math.min(oldSource, motionBlocking[x + (z << 4)])) updateColumn(x, z);
        int newSource = skyLightSources.getLowestSourceY(x, z);

        LevelLightEngine light = level.getChunkSource().getLightEngine();
        if (old.getLightBlock(this, pos) != state.getLightBlock(this, pos)) light.checkBlock(pos);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        int to = Math.min(Math.max(oldSource, newSource), getMaxBuildHeight());
        for (int cy = Math.max(Math.min(oldSource, newSource), minBuildHeight); cy < to; cy++) {
            light.checkBlock(cell.set(pos.getX(), cy, pos.getZ()));
        }
        return old;
    }
}
