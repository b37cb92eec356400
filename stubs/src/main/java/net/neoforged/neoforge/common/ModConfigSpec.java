/*
 * Holds only boolean and ranged int values, takes one comment string per value and has no push or
 * pop of sections, where NeoForge's ModConfigSpec also offers other value types, varargs comments
 * and nested sections.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Stand-in for NeoForge's ModConfigSpec (host): commented boolean and ranged int values kept in a
 * TOML file. A missing, mistyped or out-of-range value takes its default and the file is written
 * again with every value and comment.
 */
public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void load(Path file) {
        Config read = TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        CommentedConfig written = TomlFormat.newConfig(LinkedHashMap::new);
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            corrected |= !value.load(read.get(value.path));
            written.set(value.path, value.value);
            written.setComment(value.path, value.comment);
        }
        if (corrected) {
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            TomlFormat.instance().createWriter().write(written, file, WritingMode.REPLACE);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public abstract static class ConfigValue<T> {
        final String path;
        final String comment;
        final T defaultValue;
        T value;

        ConfigValue(String path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        /**
         * Returns the file's value when it is valid, else null.
         */
        abstract T read(Object raw);

        /**
         * Takes the file's value, or the default in its place; false when the default was taken.
         */
        boolean load(Object raw) {
            T read = read(raw);
            value = read == null ? defaultValue : read;
            return read != null;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Boolean read(Object raw) {
            return raw instanceof Boolean bool ? bool : null;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer read(Object raw) {
            boolean whole = raw instanceof Integer || raw instanceof Long;
            // An out-of-range whole number falls back to the default here, where NeoForge clamps
            // it to the nearer bound.
            return whole && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max ? ((Number) raw).intValue() : null;
        }
    }
}
