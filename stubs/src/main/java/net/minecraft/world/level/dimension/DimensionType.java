package net.minecraft.world.level.dimension;

/** Stand-in for the game's DimensionType: only whether the dimension has sky light. */
public record DimensionType(boolean hasSkyLight) {
}
