package space.prirovio.virtualskylight.mixin;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Accessors and invokers for LightEngine's storage, chunk source and light queues. */
@Mixin(LightEngine.class)
public interface LightEngineAccessor<M, S extends LayerLightSectionStorage<M>> {

    /**
     * These names must match the target's field and method names exactly. The type parameters
     * carry the target's bounds, so the erased storage type matches the field.
     */
    @Accessor("storage")
    S vsky$getStorage();

    @Accessor("chunkSource")
    LightChunkGetter vsky$getChunkSource();

    @Invoker("enqueueDecrease")
    void vsky$enqueueDecrease(long pos, long entry);

    @Invoker("enqueueIncrease")
    void vsky$enqueueIncrease(long pos, long entry);
}
