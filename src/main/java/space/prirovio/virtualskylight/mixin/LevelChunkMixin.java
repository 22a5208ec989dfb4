package space.prirovio.virtualskylight.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import space.prirovio.virtualskylight.analysis.ChunkAnalysisManager;

/** Feeds light-relevant block changes of loaded chunks to {@link ChunkAnalysisManager}. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    @Shadow @Final private Level level;

    /** A replaced state (non-null return) whose light block differs from the new one queues its column. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void vsky$onSetBlockState(BlockPos pos, BlockState state, boolean isMoving,
                                      CallbackInfoReturnable<BlockState> cir) {
        BlockState old = cir.getReturnValue();
        if (old != null && old.getLightBlock(level, pos) != state.getLightBlock(level, pos)) {
            ChunkAnalysisManager.onLightRelevantBlockChange(level, pos);
        }
    }
}
