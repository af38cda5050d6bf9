// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: typed config values kept in a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Config spec = Config.inMemoryUniversal();
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) {
            value.spec = this;
            spec.set(value.path, value);
        }
    }

    /** Every value by its dotted path; each entry is a {@link ConfigValue}. */
    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    @Override
    public synchronized void load(Path file) {
        CommentedConfig data = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read config " + file, e);
            }
        }
        boolean dirty = data == null;
        for (ConfigValue<?> value : values) {
            dirty |= !value.read(data);
        }
        this.file = file;
        if (dirty) {
            save();
        }
    }

    @Override
    public synchronized void unload() {
        file = null;
        values.forEach(v -> v.value = null);
    }

    synchronized void save() {
        if (file == null) {
            return;
        }
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            Object raw = value.get();
            out.set(value.path, raw instanceof Enum<?> e ? e.name() : raw);
            String comment = value.fileComment();
            if (comment != null) {
                out.setComment(value.path, comment);
            }
        }
        sectionComments.forEach((path, comment) -> out.setComment(path, comment));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(out, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write config " + file, e);
        }
    }

    private static String lines(String[] comment) {
        return " " + String.join("\n ", comment);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String[] comment;
        private String translation;

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            current.addAll(path);
            if (comment != null) {
                sectionComments.put(List.copyOf(current), lines(comment));
            }
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(defaultValue, null, null), path);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), path);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), path);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(defaultValue), path);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V added, String path) {
            ConfigValue<?> value = added;
            List<String> full = new ArrayList<>(current);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = List.copyOf(full);
            value.comment = comment;
            value.translation = translation;
            comment = null;
            translation = null;
            values.add(value);
            return added;
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Comparable<?> min;
        private final Comparable<?> max;
        private List<String> path;
        private String[] comment;
        private String translation;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(T defaultValue, Comparable<?> min, Comparable<?> max) {
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        /**
         * Before the config is loaded, and after unload, this stub returns the default, while
         * NeoForge's get throws an IllegalStateException until the config is loaded.
         */
        public T get() {
            T v = value;
            return v == null ? defaultValue : v;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getTranslationKey() {
            return translation;
        }

        /** Takes effect for the next get() and is written to the file when the config is loaded. */
        public void set(T newValue) {
            // Saving the file right away is this stub's own step; NeoForge's set only changes the
            // loaded value and leaves writing to save.
            value = newValue;
            save();
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        /** Takes this value from a loaded file (null: none); false when it was missing or invalid there. */
        private boolean read(UnmodifiableConfig data) {
            value = data == null ? null : adapt(data.get(path));
            return value != null;
        }

        /** The value read from a file in this value's type, or null when it is missing, mistyped or out of range. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private T adapt(Object raw) {
            if (defaultValue instanceof Enum<?> e && raw instanceof String s) {
                for (Object constant : e.getDeclaringClass().getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(s)) {
                        return (T) constant;
                    }
                }
                return null;
            }
            if ((raw instanceof Integer || raw instanceof Long) && defaultValue instanceof Integer) {
                long l = ((Number) raw).longValue();
                raw = l == (int) l ? (Object) (int) l : null;
            }
            if (raw == null || !defaultValue.getClass().isInstance(raw)) {
                return null;
            }
            if (min != null && (((Comparable) raw).compareTo(min) < 0 || ((Comparable) raw).compareTo(max) > 0)) {
                return null;
            }
            return (T) raw;
        }

        private String fileComment() {
            List<String> out = new ArrayList<>(comment == null ? List.of() : Arrays.asList(comment));
            if (min != null) {
                out.add("Range: " + min + " ~ " + max);
            }
            if (defaultValue instanceof Enum<?> e) {
                out.add("Allowed Values: " + String.join(", ",
                        Arrays.stream(e.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
            }
            return out.isEmpty() ? null : lines(out.toArray(String[]::new));
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, null, null);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, min, max);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(defaultValue, null, null);
        }
    }
}
