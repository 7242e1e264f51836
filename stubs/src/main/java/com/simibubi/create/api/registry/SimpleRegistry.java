// Stand-in for Create's SimpleRegistry: values looked up per key from the providers registered with it.
package com.simibubi.create.api.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public interface SimpleRegistry<K, V> {
    void registerProvider(Provider<K, V> provider);

    @Nullable
    V get(K key);

    static <K, V> SimpleRegistry<K, V> create() {
        return new Impl<>();
    }

    @FunctionalInterface
    interface Provider<K, V> {
        @Nullable
        V get(K key);
    }

    final class Impl<K, V> implements SimpleRegistry<K, V> {
        private final List<Provider<K, V>> providers = new CopyOnWriteArrayList<>();

        private Impl() {
        }

        @Override
        public void registerProvider(Provider<K, V> provider) {
            providers.add(provider);
        }

        @Override
        public @Nullable V get(K key) {
            for (Provider<K, V> provider : providers) {
                V value = provider.get(key);
                if (value != null) return value;
            }
            return null;
        }
    }
}
