// Stand-in for NeoForge 21.1 (host program, not rebuilt): a config layout whose values live in the loaded config file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A value of the wrong type falls back to its default; an int out of its range is clamped into it. Values can be
 * read only once the file is loaded (registerConfig); before that get() throws, as in NeoForge.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile ILoadedConfig loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** Writes the file back with the current values. */
    public synchronized void save() {
        if (loaded == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        loaded.save();
    }

    @Override
    public synchronized boolean isCorrect(UnmodifiableCommentedConfig config) {
        // Only defined values are checked, so keys the spec lacks never make a file incorrect
        // here, whereas NeoForge treats them as errors and removes them when it corrects the file.
        for (ConfigValue<?> value : values) {
            Object raw = raw(config, value.path);
            if (value.correct(raw) != raw) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void correct(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            Object raw = raw(config, value.path);
            Object fixed = value.correct(raw);
            if (fixed != raw) {
                List<String> section = value.path.subList(0, value.path.size() - 1);
                if (!(raw(config, section) instanceof UnmodifiableConfig) && config.contains(section)) {
                    config.remove(section);   // a plain value where the section belongs
                }
                config.set(value.path, fixed);
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loaded = config;
    }

    private static Object raw(UnmodifiableConfig config, List<String> path) {
        if (path.isEmpty()) {
            return config;
        }
        try {
            return config.get(path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than are on the stack");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /** Lines of the comment written above the next value. */
        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, takeComment(), null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            String c = takeComment();
            String range = "Range: " + min + " ~ " + max;
            return add(new IntValue(fullPath(path), defaultValue, c == null ? range : c + "\n" + range, min, max));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final int[] range;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, int[] range) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.range = range;
        }

        @SuppressWarnings("unchecked")
        public T get() {
            ModConfigSpec s = spec;
            if (s == null || s.loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            synchronized (s) {
                // The file value is read and corrected on every call, whereas NeoForge caches it
                // after the first read and returns what set stored without checking it.
                return (T) correct(raw(s.loaded.config(), path));
            }
        }

        public void set(T value) {
            ModConfigSpec s = spec;
            if (s == null || s.loaded == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            synchronized (s) {
                s.loaded.config().set(path, value);
            }
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The value itself when valid, else the clamped number or the default. */
        private Object correct(Object raw) {
            if (range != null) {
                if (raw instanceof Integer i && i >= range[0] && i <= range[1]) {
                    return raw;
                }
                if (raw instanceof Integer || raw instanceof Long) {
                    return (int) Math.max(range[0], Math.min(range[1], ((Number) raw).longValue()));
                }
                return defaultValue;
            }
            return raw != null && defaultValue.getClass().isInstance(raw) ? raw : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, new int[]{min, max});
        }
    }
}
