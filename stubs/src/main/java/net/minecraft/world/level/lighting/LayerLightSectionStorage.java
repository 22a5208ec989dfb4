package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Stand-in for the game's LayerLightSectionStorage: the stored light levels of one layer, one
 * 16x16x16 array per section of every chunk whose light is enabled. M is the kind of a section's
 * data (here a byte array per section).
 */
public class LayerLightSectionStorage<M> {
    private final Long2ObjectOpenHashMap<byte[]> sections = new Long2ObjectOpenHashMap<>();

    protected boolean storingLightForSection(long section) {
        return sections.containsKey(section);
    }

    protected boolean lightOnInSection(long section) {
        return sections.containsKey(section);
    }

    protected int getStoredLevel(long levelPos) {
        byte[] data = sections.get(SectionPos.blockToSection(levelPos));
        return data == null ? 0 : data[index(levelPos)];
    }

    protected void setStoredLevel(long levelPos, int level) {
        byte[] data = sections.get(SectionPos.blockToSection(levelPos));
        if (data != null) data[index(levelPos)] = (byte) level;
    }

    /** Adds (empty, dark) or drops the sections minSection..maxSection of a chunk column. */
    void setColumnEnabled(int chunkX, int chunkZ, int minSection, int maxSection, boolean enabled) {
        for (int y = minSection; y <= maxSection; y++) {
            long section = SectionPos.asLong(chunkX, y, chunkZ);
            if (enabled) sections.put(section, new byte[4096]);
            else sections.remove(section);
        }
    }

    private static int index(long levelPos) {
        return (BlockPos.getY(levelPos) & 15) << 8 | (BlockPos.getZ(levelPos) & 15) << 4 | (BlockPos.getX(levelPos) & 15);
    }
}
