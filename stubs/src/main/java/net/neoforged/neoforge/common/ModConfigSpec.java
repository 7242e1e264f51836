// Stand-in for NeoForge's ModConfigSpec: values kept in memory, storing and returning what is set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<String> paths = new ArrayList<>();

    private ModConfigSpec() {
    }

    /** The dotted path of every value defined, in order, e.g. {@code general.mode}. */
    public List<String> getPaths() {
        return paths;
    }

    /**
     * Nothing is written, where NeoForge saves the values to the mod's config file.
     */
    public void save() {
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<String> defined = new ArrayList<>();

        /**
         * The comment is dropped here, where NeoForge stores it with the next value.
         */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("pop() without a matching push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        private void record(String name) {
            defined.add(path.isEmpty() ? name : String.join(".", path) + "." + name);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            record(name);
            return new BooleanValue(defaultValue);
        }

        /**
         * min and max are ignored, so set takes any number, where NeoForge checks values against
         * the range.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            record(name);
            return new IntValue(defaultValue);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            record(name);
            return new DoubleValue(defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            record(name);
            return new EnumValue<>(defaultValue);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            if (!path.isEmpty()) {
                throw new IllegalArgumentException("Missing pop() for " + path);
            }
            ModConfigSpec spec = new ModConfigSpec();
            spec.paths.addAll(defined);
            return Pair.of(result, spec);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * Gives the default until set is called, even before any config loads, where NeoForge's
         * get throws.
         */
        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }
    }
}
