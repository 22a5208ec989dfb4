package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for NeoForge's ModConfigSpec: a TOML config's keys with their defaults and comments.
 * The host loads it from its file (writing missing keys with their defaults and comments);
 * every value is read from the loaded file on use, and a missing, mistyped or out-of-range
 * value gives its default.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private volatile CommentedFileConfig config;

    public boolean isLoaded() { return config != null; }

    /** Host side: loads the file, writing every missing key with its default and comment. */
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        loaded.load();
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            if (!loaded.contains(value.path)) {
                loaded.set(value.path, value.defaultValue);
                if (value.comment != null) loaded.setComment(value.path, value.comment);
                changed = true;
            }
        }
        if (changed) loaded.save();
        config = loaded;
    }

    /** Host side: forgets the file when the server stops. */
    public void unload() {
        CommentedFileConfig loaded = config;
        config = null;
        if (loaded != null) loaded.close();
    }

    /** Collects the keys in order; push and pop open and close TOML sections. */
    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder push(String section) {
            currentPath.add(section);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** The comment of the next key defined, one line each. */
        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(spec, path(name), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(spec, path(name), defaultValue, takeComment(), min, max));
        }

        public ModConfigSpec build() { return spec; }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            spec.values.add(value);
            return value;
        }
    }

    /** One key: read from the loaded file on every get. */
    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> valid;

        ConfigValue(ModConfigSpec spec, List<String> path, T defaultValue, String comment, Predicate<Object> valid) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.valid = valid;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            CommentedFileConfig loaded = spec.config;
            if (loaded == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            Object value = loaded.get(path);
            return valid.test(value) ? (T) value : defaultValue;
        }

        /** Changes the loaded value (not saved to the file). */
        public void set(T value) {
            CommentedFileConfig loaded = spec.config;
            if (loaded == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
            loaded.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path, boolean defaultValue, String comment) {
            super(spec, path, defaultValue, comment, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path, int defaultValue, String comment, int min, int max) {
            super(spec, path, defaultValue, comment, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }
}
