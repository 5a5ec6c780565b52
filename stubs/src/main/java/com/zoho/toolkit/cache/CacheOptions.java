// Stand-in for the outside toolkit's in-memory cache options (com.zoho.toolkit.cache.CacheOptions): a map bounded by
// maximumSize (least recently used out first), entries expiring a while after they were written, values held softly
// or weakly when asked.
package com.zoho.toolkit.cache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CacheOptions<K, V> extends CacheBaseOptions<K, V, CacheOptions<K, V>> {

    private boolean softValues;
    private boolean weakValues;
    private boolean weakKeys;
    private boolean stats;
    private int initialCapacity = 16;
    private int maximumSize = Integer.MAX_VALUE;
    private Duration expireAfter;

    private CacheOptions() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    @Override
    protected Cache<K, V> newCache(String cacheName, CacheManager manager) {
        if (weakKeys) {
            throw new UnsupportedOperationException("Weak keys are not supported");
        }
        return new InMemoryCache(cacheName, manager);
    }

    private final class InMemoryCache extends AbstractCache<K, V> {
        private final LinkedHashMap<K, Held> map;

        private InMemoryCache(String cacheName, CacheManager manager) {
            super(cacheName, stats, () -> manager.closeCache(cacheName));
            this.map = new LinkedHashMap<>(initialCapacity, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Held> eldest) {
                    return size() > maximumSize;
                }
            };
        }

        private boolean live(Held held) {
            return held != null && held.value.get() != null && (held.expiresAt == 0 || System.nanoTime() < held.expiresAt);
        }

        @Override
        protected synchronized V read(K key) {
            Held held = map.get(key);
            if (!live(held)) {
                map.remove(key);
                return null;
            }
            return held.value.get();
        }

        @Override
        protected synchronized void write(K key, V value) {
            map.put(key, new Held(value));
        }

        @Override
        protected synchronized void delete(K key) {
            map.remove(key);
        }

        @Override
        protected synchronized void deleteAll() {
            map.clear();
        }

        @Override
        protected synchronized List<Entry<K, V>> entries() {
            List<Entry<K, V>> entries = new ArrayList<>();
            map.entrySet().removeIf(e -> !live(e.getValue()));
            map.forEach((key, held) -> entries.add(Entry.of(key, held.value.get())));
            return entries;
        }

        @Override
        protected synchronized void dropStorage() {
            map.clear();
        }
    }

    private final class Held {
        private final Reference<V> value;
        private final long expiresAt;

        private Held(V value) {
            this.value = softValues ? new SoftReference<>(value) : weakValues ? new WeakReference<>(value) : new StrongReference<>(value);
            this.expiresAt = expireAfter == null ? 0 : System.nanoTime() + expireAfter.toNanos();
        }
    }

    private static final class StrongReference<T> extends SoftReference<T> {
        private final T strong;

        private StrongReference(T value) {
            super(value);
            this.strong = value;
        }

        @Override
        public T get() {
            return strong;
        }
    }

    public static final class Builder<K, V> {
        private final CacheOptions<K, V> options = new CacheOptions<>();

        public Builder<K, V> enableSoftValues(boolean enable) {
            options.softValues = enable;
            return this;
        }

        public Builder<K, V> enableWeakValues(boolean enable) {
            options.weakValues = enable;
            return this;
        }

        public Builder<K, V> enableWeakKeys(boolean enable) {
            options.weakKeys = enable;
            return this;
        }

        public Builder<K, V> enableStats(boolean enable) {
            options.stats = enable;
            return this;
        }

        public Builder<K, V> initialCapacity(int capacity) {
            options.initialCapacity = capacity;
            return this;
        }

        public Builder<K, V> maximumSize(int size) {
            options.maximumSize = size;
            return this;
        }

        public Builder<K, V> expireAfter(Duration duration) {
            options.expireAfter = duration;
            return this;
        }

        public CacheOptions<K, V> build() {
            return options;
        }
    }
}
