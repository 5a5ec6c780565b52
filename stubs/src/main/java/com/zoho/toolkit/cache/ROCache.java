// Stand-in for the outside toolkit's read-only cache view (com.zoho.toolkit.cache.ROCache).
package com.zoho.toolkit.cache;

import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.commons.CloseableIterator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface ROCache<K, V> extends AutoCloseable {

    String cacheName();

    V get(K key);

    Map<K, V> getAllAsMap(Set<? extends K> keys);

    List<V> getAllAsList(List<? extends K> keys);

    boolean containsKey(K key);

    CloseableIterator<Entry<K, V>> iterator();

    /** The entries of iterator() as a stream; closing the stream closes the iterator. */
    default Stream<Entry<K, V>> stream() {
        CloseableIterator<Entry<K, V>> entries = iterator();
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(entries, 0), false).onClose(entries::close);
    }

    @Override
    void close();

    boolean isClosed();

    Stats stats();

    void registerOnClose(ListenMode listenMode, Runnable runnable);

    boolean isWrapperFor(Class<?> type);

    <T> T unwrap(Class<T> type);
}
