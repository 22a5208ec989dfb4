package space.prirovio.virtualskylight.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.prirovio.virtualskylight.lighting.VirtualSkyBands;

/**
 * The virtual sky: positions inside a column's virtual band (see {@link VirtualSkyBands}) act as
 * sky light sources in the sky light engine.
 *
 * <ul>
 *   <li><b>Virtual sources</b> ({@code checkNode}): a position inside its column's band, in a
 *       section with light on, is treated as a sky source and stored at level 15.</li>
 *   <li><b>Deactivation</b> ({@code checkNode} HEAD): cells of a removed band that are no longer
 *       sources but still hold 15 are zeroed and queued for a decrease.</li>
 *   <li><b>Propagate-in</b> ({@code propagateLightSources}): every band cell in a stored section
 *       is set to 15 and queued for an increase.</li>
 * </ul>
 */
@Mixin(SkyLightEngine.class)
public abstract class SkyLightEngineMixin {

    /**
     * This is the same value consumeDeactivated returns when nothing is pending.
     */
    @Unique private static final long VSKY_NO_PENDING = Long.MIN_VALUE;

    /** levelPos just point-checked as a virtual source (or VSKY_NO_PENDING), consumed by checkNode's RETURN. */
    @Unique private long vsky$pendingVirtual = VSKY_NO_PENDING;

    @Unique private LayerLightSectionStorageAccessor vsky$storage() {
        return (LayerLightSectionStorageAccessor) ((LightEngineAccessor<?, ?>) this).vsky$getStorage();
    }

    @Unique private BlockGetter vsky$level() {
        return ((LightEngineAccessor<?, ?>) this).vsky$getChunkSource().getLevel();
    }

    /**
     * Deactivation pre-pass: if the checked column has a pending deactivated range, every cell of
     * it that is no longer a virtual source but still holds level 15 is set to 0 and queued for a
     * decrease in all directions. Runs at HEAD, before vanilla's own checks.
     */
    @Inject(method = "checkNode", at = @At("HEAD"))
    private void vsky$deactivationPrePass(long levelPos, CallbackInfo ci) {
        int x = BlockPos.getX(levelPos);
        int z = BlockPos.getZ(levelPos);
        BlockGetter level = vsky$level();
        long range = VirtualSkyBands.consumeDeactivated(level, x, z);
        if (range == VSKY_NO_PENDING) return;
        // Unpacks the range the way VirtualSkyBands packs it: top in the high 32 bits, bottom in
        // the low 32.
        int top = (int) (range >> 32);
        int bottom = (int) range;
        LayerLightSectionStorageAccessor storage = vsky$storage();
        LightEngineAccessor<?, ?> engine = (LightEngineAccessor<?, ?>) this;
        // Decreasing from 15 in every direction makes neighbours that were lit by these cells get
        // rechecked.
        long removeEntry = LightEngine.QueueEntry.decreaseAllDirections(15);
        // Top-down; a section without stored light is skipped by jumping to its bottom.
        for (int y = top; y >= bottom; --y) {
            long pos = BlockPos.asLong(x, y, z);
            long section = SectionPos.blockToSection(pos);
            if (!storage.vsky$storingLightForSection(section)) {
                // Sets y to the section's lowest block, and the loop's --y then moves below it.
                // Example: y 37 jumps to 32, then continues at 31.
                y = SectionPos.sectionToBlockCoord(SectionPos.y(section));
            } else if (!VirtualSkyBands.isVirtualSource(level, x, y, z) && storage.vsky$getStoredLevel(pos) == 15) {
                storage.vsky$setStoredLevel(pos, 0);
                engine.vsky$enqueueDecrease(pos, removeEntry);
            }
        }
    }

    /** Source flag: true if vanilla saw a source, or if the position is a virtual source in a section with light on (recorded). */
    @ModifyVariable(method = "checkNode", at = @At("STORE"), ordinal = 0)
    private boolean vsky$virtualSourceFlag(boolean flag, long levelPos) {
        vsky$pendingVirtual = VSKY_NO_PENDING;
        // A source that vanilla already found stays a source, and nothing is recorded.
        if (flag) return true;
        long section = SectionPos.blockToSection(levelPos);
        // Virtual sources only count in sections with light on.
        if (!vsky$storage().vsky$lightOnInSection(section)) return false;
        int x = BlockPos.getX(levelPos);
        int y = BlockPos.getY(levelPos);
        int z = BlockPos.getZ(levelPos);
        if (VirtualSkyBands.isVirtualSource(vsky$level(), x, y, z)) {
            // Recorded so the RETURN injection can force this position to level 15.
            vsky$pendingVirtual = levelPos;
            return true;
        }
        return false;
    }

    /** Makes sure a recorded virtual source ends up stored at level 15. */
    @Inject(method = "checkNode", at = @At("RETURN"))
    private void vsky$afterCheckNode(long levelPos, CallbackInfo ci) {
        // Matches only when the same position was marked during this call.
        if (vsky$pendingVirtual == levelPos) {
            vsky$pendingVirtual = VSKY_NO_PENDING;
            LayerLightSectionStorageAccessor storage = vsky$storage();
            long section = SectionPos.blockToSection(levelPos);
            // Sections that store no light are skipped, and a value already at 15 is not
            // rewritten.
            if (storage.vsky$storingLightForSection(section) && storage.vsky$getStoredLevel(levelPos) != 15) {
                storage.vsky$setStoredLevel(levelPos, 15);
            }
        }
    }

    /** Propagate-in: sets every band cell of the chunk to 15 and queues it for an increase. */
    @Inject(method = "propagateLightSources", at = @At("TAIL"))
    private void vsky$afterPropagateLightSources(ChunkPos chunkPos, CallbackInfo ci) {
        VirtualSkyBands.ChunkBands bands = VirtualSkyBands.get(vsky$level(), chunkPos.toLong());
        if (bands == null) return;

        LayerLightSectionStorageAccessor storage = vsky$storage();
        LightEngineAccessor<?, ?> engine = (LightEngineAccessor<?, ?>) this;
        int skySource = 15;
        // Spreads into every direction except up.
        long addEntry = LightEngine.QueueEntry.increaseSkipOneDirection(skySource, false, Direction.UP);
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int top = bands.top(lx, lz);
                if (top == VirtualSkyBands.NONE) continue;
                int bottom = bands.bottom(lx, lz);
                // Top-down; a section without stored light is skipped by jumping to its bottom.
                for (int y = top; y >= bottom; --y) {
                    long pos = BlockPos.asLong(baseX + lx, y, baseZ + lz);
                    long section = SectionPos.blockToSection(pos);
                    if (!storage.vsky$storingLightForSection(section)) {
                        // Same section skip as in the deactivation pre-pass.
                        y = SectionPos.sectionToBlockCoord(SectionPos.y(section));
                        continue;
                    }
                    if (storage.vsky$getStoredLevel(pos) != skySource) {
                        storage.vsky$setStoredLevel(pos, skySource);
                    }
                    // Queued even when the cell already held 15, so its neighbours are lit either
                    // way.
                    engine.vsky$enqueueIncrease(pos, addEntry);
                }
            }
        }
    }
}
