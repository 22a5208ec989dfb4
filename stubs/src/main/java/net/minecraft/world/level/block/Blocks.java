package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the game's Blocks: the blocks this host knows. */
public final class Blocks {
    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block AIR = register("air", 0);
    public static final Block STONE = register("stone", 15);
    public static final Block GRASS_BLOCK = register("grass_block", 15);
    public static final Block OAK_LOG = register("oak_log", 15);
    public static final Block OAK_LEAVES = register("oak_leaves", 1);
    public static final Block WATER = register("water", 1);

    private Blocks() {}

    private static Block register(String name, int lightBlock) {
        Block block = new Block(name, lightBlock);
        BY_NAME.put(name, block);
        return block;
    }

    /** A block by its name, with or without the "minecraft:" prefix; null when unknown. */
    public static Block byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }
}
