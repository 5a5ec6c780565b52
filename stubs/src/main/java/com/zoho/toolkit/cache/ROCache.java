// Stand-in for the outside toolkit's read-only cache view (com.zoho.toolkit.cache.ROCache).
package com.zoho.toolkit.cache;

import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.commons.CloseableIterator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface ROCache<K, V> extends AutoCloseable {

    String cacheName();

    V get(K key);

    Map<K, V> getAllAsMap(Set<? extends K> keys);

    List<V> getAllAsList(List<? extends K> keys);

    boolean containsKey(K key);

    CloseableIterator<Entry<K, V>> iterator();

    Stream<Entry<K, V>> stream();

    @Override
    void close();

    boolean isClosed();

    Stats stats();

    void registerOnClose(ListenMode listenMode, Runnable runnable);

    boolean isWrapperFor(Class<?> type);

    <T> T unwrap(Class<T> type);
}
