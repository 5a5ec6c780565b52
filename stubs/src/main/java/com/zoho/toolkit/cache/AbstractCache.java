// Part of the stand-in for the outside toolkit's caches (com.zoho.toolkit.cache): what every kind of cache shares -
// listeners, statistics, closing - over the storage a kind provides.
package com.zoho.toolkit.cache;

import com.zoho.toolkit.cache.internal.Unwrap;
import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.cache.listeners.OnClearEntries;
import com.zoho.toolkit.cache.listeners.OnEntryAddition;
import com.zoho.toolkit.cache.listeners.OnEntryRemoval;
import com.zoho.toolkit.commons.CloseableIterator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public abstract class AbstractCache<K, V> implements Cache<K, V> {

    private static final ExecutorService LISTENERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cache-listener");
        thread.setDaemon(true);
        return thread;
    });

    private final String cacheName;
    private final boolean recordStats;
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final List<Listener<OnEntryAddition<? super K, ? super V>>> additions = new CopyOnWriteArrayList<>();
    private final List<Listener<OnEntryRemoval<? super K>>> removals = new CopyOnWriteArrayList<>();
    private final List<Listener<OnClearEntries>> clears = new CopyOnWriteArrayList<>();
    private final List<Listener<Runnable>> destroys = new CopyOnWriteArrayList<>();
    private final List<Listener<Runnable>> closes = new CopyOnWriteArrayList<>();
    private final Runnable onClosed;
    private volatile boolean closed;

    protected AbstractCache(String cacheName, boolean recordStats, Runnable onClosed) {
        this.cacheName = cacheName;
        this.recordStats = recordStats;
        this.onClosed = onClosed;
    }

    protected abstract V read(K key);

    protected abstract void write(K key, V value);

    protected abstract void delete(K key);

    protected abstract void deleteAll();

    /** A copy of the entries at the time of the call. */
    protected abstract List<Entry<K, V>> entries();

    /** Frees the storage for good (destroy); close only drops the cache from its manager. */
    protected abstract void dropStorage();

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Cache " + cacheName + " is closed");
        }
    }

    private static <L> void fire(List<Listener<L>> listeners, Consumer<L> call) {
        for (Listener<L> listener : listeners) {
            if (listener.mode == ListenMode.ASYNCHRONOUS) {
                LISTENERS.execute(() -> call.accept(listener.listener));
            } else {
                call.accept(listener.listener);
            }
        }
    }

    @Override
    public String cacheName() {
        return cacheName;
    }

    @Override
    public V get(K key) {
        checkOpen();
        V value = read(key);
        if (recordStats) {
            (value == null ? misses : hits).incrementAndGet();
        }
        return value;
    }

    @Override
    public Map<K, V> getAllAsMap(Set<? extends K> keys) {
        Map<K, V> found = new LinkedHashMap<>();
        for (K key : keys) {
            V value = get(key);
            if (value != null) {
                found.put(key, value);
            }
        }
        return found;
    }

    @Override
    public List<V> getAllAsList(List<? extends K> keys) {
        List<V> found = new ArrayList<>();
        for (K key : keys) {
            V value = get(key);
            if (value != null) {
                found.add(value);
            }
        }
        return found;
    }

    @Override
    public boolean containsKey(K key) {
        checkOpen();
        return read(key) != null;
    }

    @Override
    public CloseableIterator<Entry<K, V>> iterator() {
        checkOpen();
        return CloseableIterator.of(entries().iterator(), () -> { });
    }

    @Override
    public void put(K key, V value) {
        checkOpen();
        write(key, value);
        fire(additions, listener -> listener.onAddition(key, value));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> entries) {
        entries.forEach(this::put);
    }

    @Override
    public void remove(K key) {
        checkOpen();
        delete(key);
        fire(removals, listener -> listener.onRemoval(key));
    }

    @Override
    public void removeAll(Set<? extends K> keys) {
        keys.forEach(this::remove);
    }

    @Override
    public void clear() {
        checkOpen();
        deleteAll();
        fire(clears, OnClearEntries::onClear);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            onClosed.run();
            fire(closes, Runnable::run);
        }
    }

    @Override
    public void destroy() {
        dropStorage();
        fire(destroys, Runnable::run);
        close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Stats stats() {
        return new Stats(hits.get(), misses.get());
    }

    @Override
    public void registerOnClose(ListenMode listenMode, Runnable runnable) {
        closes.add(new Listener<>(listenMode, runnable));
    }

    @Override
    public void registerOnEntryAddition(ListenMode listenMode, OnEntryAddition<? super K, ? super V> listener) {
        additions.add(new Listener<>(listenMode, listener));
    }

    @Override
    public void registerOnEntryRemoval(ListenMode listenMode, OnEntryRemoval<? super K> listener) {
        removals.add(new Listener<>(listenMode, listener));
    }

    @Override
    public void registerOnClearEntries(ListenMode listenMode, OnClearEntries listener) {
        clears.add(new Listener<>(listenMode, listener));
    }

    @Override
    public void registerOnDestroy(ListenMode listenMode, Runnable listener) {
        destroys.add(new Listener<>(listenMode, listener));
    }

    @Override
    public boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> type) {
        return Unwrap.unwrap(type, this, null);
    }

    private static final class Listener<L> {
        private final ListenMode mode;
        private final L listener;

        private Listener(ListenMode mode, L listener) {
            this.mode = mode;
            this.listener = listener;
        }
    }
}
