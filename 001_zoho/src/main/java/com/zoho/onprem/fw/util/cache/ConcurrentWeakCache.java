package com.zoho.onprem.fw.util.cache;

import com.zoho.onprem.fw.util.LockUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * Thread-safe in-memory cache with weak references to values and read-write lock.
 * Uses a {@link WeakReference} to allow the garbage collector to reclaim the objects once they are no longer
 * strongly referenced elsewhere.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public final class ConcurrentWeakCache<K, V> {

    /**
     * WeakHashMap holds keys weakly too. An entry disappears once its key is unreachable, while a
     * collected value leaves an entry whose reference reads null.
     */
    private final Map<K, WeakReference<V>> cache;

    private final ReadWriteLock lock;

    private ConcurrentWeakCache() {
        // WeakHashMap is not thread-safe, so every access goes through this lock.
        this.cache = new WeakHashMap<>();
        this.lock = new ReentrantReadWriteLock();
    }

    public static <K, V> ConcurrentWeakCache<K, V> create() {
        return new ConcurrentWeakCache<>();
    }

    @SneakyThrows
    public V get(@Nonnull K key) {
        return LockUtils.putReadLockAndExecute(this.lock, () -> {
            WeakReference<V> ref = this.cache.get(key);
            return Objects.nonNull(ref) ? ref.get() : null;
        });
    }

    @SneakyThrows
    public void put(@Nonnull K key, V value) {
        LockUtils.putWriteLockAndExecute(this.lock, () -> this.cache.put(key, new WeakReference<>(value)));
    }

    @SneakyThrows
    public void remove(@Nonnull K key) {
        LockUtils.putWriteLockAndExecute(this.lock, () -> this.cache.remove(key));
    }

    @SneakyThrows
    public void clear() {
        LockUtils.putWriteLockAndExecute(this.lock, this.cache::clear);
    }

    @SneakyThrows
    public int size() {
        // The count can include entries whose values were already collected.
        return LockUtils.putReadLockAndExecute(this.lock, this.cache::size);
    }

    /**
     * Gets the value associated with the specified key or computes and caches it.
     * The presence is checked again under the write-lock before computing the value.
     *
     * @param key             not null {@link K}
     * @param mappingFunction not null {@link Function}
     * @return the value associated with the key, or the value computed and cached
     */
    @SneakyThrows
    public V getOrCompute(@Nonnull K key, @Nonnull Function<K, V> mappingFunction) {
        V value = this.get(key);
        if (Objects.nonNull(value)) {
            return value;
        }
        return LockUtils.putWriteLockAndExecute(this.lock, () -> {
            // Checked again because another thread may have stored a value between the read and
            // write locks. ReentrantReadWriteLock lets this thread take the read lock in get while
            // it holds the write lock.
            V cachedValue = this.get(key);
            if (Objects.isNull(cachedValue)) {
                // Runs while holding the write lock, which blocks all other access. A null result
                // is stored and then recomputed on the next call.
                cachedValue = mappingFunction.apply(key);
                this.cache.put(key, new WeakReference<>(cachedValue));
            }
            return cachedValue;
        });
    }

}
