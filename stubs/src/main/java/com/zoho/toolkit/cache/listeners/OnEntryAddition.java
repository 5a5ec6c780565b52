// Stand-in for the outside toolkit's cache listener (com.zoho.toolkit.cache.listeners.OnEntryAddition).
package com.zoho.toolkit.cache.listeners;

@FunctionalInterface
public interface OnEntryAddition<K, V> {

    void onAddition(K key, V value);
}
