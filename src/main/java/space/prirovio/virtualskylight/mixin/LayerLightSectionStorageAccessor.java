/*
 * Mixin invokers that expose the light section storage's internal methods, so code holding that
 * storage can cast it here to check a section's light status and read or write one position's
 * stored level.
 */
package space.prirovio.virtualskylight.mixin;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for LayerLightSectionStorage's internal per-section and per-position storage methods. */
@Mixin(LayerLightSectionStorage.class)
public interface LayerLightSectionStorageAccessor {

    @Invoker("storingLightForSection")
    boolean vsky$storingLightForSection(long section);

    @Invoker("lightOnInSection")
    boolean vsky$lightOnInSection(long section);

    /**
     * The sky light mixin calls this and setStoredLevel only after storingLightForSection confirms
     * the section holds light data.
     */
    @Invoker("getStoredLevel")
    int vsky$getStoredLevel(long levelPos);

    @Invoker("setStoredLevel")
    void vsky$setStoredLevel(long levelPos, int level);
}
