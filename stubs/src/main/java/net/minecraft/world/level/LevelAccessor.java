package net.minecraft.world.level;

/** Stand-in for the game's LevelAccessor: the world as events hand it on. */
public interface LevelAccessor extends BlockGetter {
}
