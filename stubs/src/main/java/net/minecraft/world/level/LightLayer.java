package net.minecraft.world.level;

/** Stand-in for the game's LightLayer. */
public enum LightLayer {
    SKY, BLOCK
}
