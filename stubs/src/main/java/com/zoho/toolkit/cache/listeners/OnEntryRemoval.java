// Stand-in for the outside toolkit's cache listener (com.zoho.toolkit.cache.listeners.OnEntryRemoval).
package com.zoho.toolkit.cache.listeners;

@FunctionalInterface
public interface OnEntryRemoval<K> {

    void onRemoval(K key);
}
