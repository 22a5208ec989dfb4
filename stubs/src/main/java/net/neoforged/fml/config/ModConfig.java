package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for NeoForge's ModConfig: a registered config spec and the file it is loaded from. */
public class ModConfig {
    /** Only server configs exist on this host: loaded per world at server start. */
    public enum Type { SERVER }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase() + ".toml";
    }

    public Type getType() { return type; }

    /** Loads {@code <dir>/<modid>-server.toml}. */
    public void load(Path dir) { spec.load(dir.resolve(fileName)); }

    public void unload() { spec.unload(); }
}
