package net.minecraft.world.level.block.state.properties;

/** Stand-in for the game's BooleanProperty: a named on/off block state property. */
public final class BooleanProperty {
    private final String name;

    public BooleanProperty(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
