package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for NeoForge's ModList: the mods the loader has constructed. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /**
     * Knows only containers passed to add, unlike NeoForge's, which the loader fills with every
     * mod it finds.
     */
    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Collection<ModContainer> getMods() { return mods.values(); }

    void add(ModContainer container) { mods.put(container.getModId(), container); }
}
