// Stand-in for the outside toolkit's cache (com.zoho.toolkit.cache.Cache).
package com.zoho.toolkit.cache;

import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.cache.listeners.OnClearEntries;
import com.zoho.toolkit.cache.listeners.OnEntryAddition;
import com.zoho.toolkit.cache.listeners.OnEntryRemoval;

import java.util.Map;
import java.util.Set;

public interface Cache<K, V> extends ROCache<K, V> {

    void put(K key, V value);

    void putAll(Map<? extends K, ? extends V> entries);

    void remove(K key);

    void removeAll(Set<? extends K> keys);

    void clear();

    void destroy();

    void registerOnEntryAddition(ListenMode listenMode, OnEntryAddition<? super K, ? super V> listener);

    void registerOnEntryRemoval(ListenMode listenMode, OnEntryRemoval<? super K> listener);

    void registerOnClearEntries(ListenMode listenMode, OnClearEntries listener);

    void registerOnDestroy(ListenMode listenMode, Runnable listener);
}
